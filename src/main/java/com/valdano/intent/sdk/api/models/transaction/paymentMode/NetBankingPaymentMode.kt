/*
 * Describes a net banking payment by bank ID; its JSON adds the bank ID under its own key to the
 * type field that the base class writes.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * Net banking flow parameters
 *
 * @param bankId Bank ID
 */
@Parcelize
data class NetBankingPaymentMode(
    val bankId: String
) : PaymentMode(
    B2bPgPaymentModeType.NET_BANKING
) {

    override fun getJsonRepresentation(): JSONObject {
        return super.getJsonRepresentation().apply {
            put(BANK_ID, bankId)

        }
    }

    companion object {
        private const val BANK_ID = "bankId"
    }
}
