package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcelable
import androidx.annotation.CallSuper
import org.json.JSONObject

/**
 * Contains data required to take payment for specific mode
 */
sealed class PaymentMode(val type: B2bPgPaymentModeType) :
    Parcelable {

    /**
     * Creates a json representation for the sub-mode
     */
    @CallSuper
    open fun getJsonRepresentation(): JSONObject {
        return JSONObject().apply {
            // Subclasses call super first and add their keys afterwards, so every mode's JSON
            // carries type.
            put(TYPE, type.name)
        }
    }

    companion object {
        const val TYPE = "type"
    }
}
