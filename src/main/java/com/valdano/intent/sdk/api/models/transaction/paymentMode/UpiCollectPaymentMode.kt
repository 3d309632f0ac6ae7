/*
 * Models a UPI collect payment, adding its details and optional message to the parent's JSON.
 */
package com.valdano.intent.sdk.api.models.transaction.paymentMode

import kotlinx.parcelize.Parcelize
import org.json.JSONObject

@Parcelize
data class UpiCollectPaymentMode(
    val details: UpiCollectDetails,
    val message: String? = null
) : PaymentMode(B2bPgPaymentModeType.UPI_COLLECT) {

    override fun getJsonRepresentation(): JSONObject {
        val jsonObject = super.getJsonRepresentation()
        jsonObject.put(DETAILS, details.getJsonRepresentation())
        // A null message makes JSONObject.put drop the key rather than store null.
        jsonObject.put(MESSAGE, message)
        return jsonObject
    }

    companion object {
        private const val DETAILS = "details"
        private const val MESSAGE = "message"
    }
}
