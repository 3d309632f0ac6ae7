/*
 * Describes a PPE intent payment, which may name a selected instrument. The JSON builder adds to
 * the base type field either an account constraint array or a one-click flag. The events helper
 * reads that same JSON back to classify the payment.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import app.bridge.PaymentModeDetails
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import kotlinx.parcelize.Parcelize
import org.json.JSONArray
import org.json.JSONObject

@Parcelize
class PpeIntentPaymentMode(
    val selectedInstrument: SelectedInstrument? = null
) : PaymentMode(B2bPgPaymentModeType.PPE_INTENT) {

    override fun getJsonRepresentation(): JSONObject {
        return super.getJsonRepresentation().apply {
            // An account choice adds a one-element array that holds the account ID as an ACCOUNT
            // instrument; one-click pay adds only a true flag.
            when (selectedInstrument) {
                is SelectedInstrument.Account -> put(
                    INSTRUMENT_CONSTRAINTS,
                    getAccountConstraint(selectedInstrument.accountId)
                )

                is SelectedInstrument.OneClickPay -> put(ONE_CLICK_PAY, true)
                // With no instrument, only the type field is written.
                null -> {}
            }
        }
    }

    fun getSelectedInstrumentForEvents(): PaymentModeDetails? {
        getJsonRepresentation().let {
            // One-click is checked first; then a non-empty constraint array means account;
            // otherwise the payment counts as direct.
            if (it.optBoolean(ONE_CLICK_PAY)) return PaymentModeDetails.FLASHPE
            if (!it.optString(INSTRUMENT_CONSTRAINTS).isNullOrEmpty()) return PaymentModeDetails.ACCOUNT
        }
        return PaymentModeDetails.PPE_DIRECT
    }

    private fun getAccountConstraint(accountId: String): JSONArray {
        val accountConstraints = JSONArray()
        accountConstraints.put(JSONObject().apply {
            put(TYPE, INSTRUMENT_TYPE_ACCOUNT)
            put(ENCRYPTED_ACCOUNT_ID, accountId)
        })
        return accountConstraints
    }

    companion object {
        private const val INSTRUMENT_CONSTRAINTS = "instrumentConstraints"
        private const val TYPE = "type"
        private const val ENCRYPTED_ACCOUNT_ID = "encryptedAccountId"
        private const val INSTRUMENT_TYPE_ACCOUNT = "ACCOUNT"
        private const val ONE_CLICK_PAY = "oneClickPay"
    }
}
