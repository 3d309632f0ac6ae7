/*
 * Models a UPI intent payment naming the target app, serialized by adding that name to the
 * parent's JSON object.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class UpiIntentPaymentMode(
    val targetApp: String
) : PaymentMode(B2bPgPaymentModeType.UPI_INTENT) {

    override fun getJsonRepresentation(): JSONObject {
        val jsonObject = super.getJsonRepresentation()
        // targetApp is non-null, so this key is always written.
        jsonObject.put(TARGET_APP, targetApp)
        return jsonObject
    }

    companion object {
        private const val TARGET_APP = "targetApp"
    }
}
