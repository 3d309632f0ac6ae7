package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcelable
import androidx.annotation.CallSuper
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * Model class representing details for a UPI Collect payment.
 *
 * @property type The type of details (can be either a VPA or a phone number).
 */
sealed class UpiCollectDetails(val type: UpiCollectDetailsType) : Parcelable {

    /**
     * Returns the JSON representation of the payment details.
     */
    @CallSuper
    open fun getJsonRepresentation(): JSONObject {
        return JSONObject().apply {
            // type.name is the UpiCollectDetailsType constant name, such as VPA or PHONE_NUMBER.
            // Subclasses call super, so it is always set.
            put(TYPE, type.name)
        }
    }

    companion object {
        private const val TYPE = "type"
    }

    /**
     * Model class representing VPA details for the payment.
     *
     * @property vpa The VPA for the payment.
     */
    @Parcelize
    data class VPA(val vpa: String) : UpiCollectDetails(UpiCollectDetailsType.VPA) {

        override fun getJsonRepresentation(): JSONObject {
            return super.getJsonRepresentation().apply {
                // Gives {"type":"VPA","vpa":vpa}.
                put(VPA, vpa)
            }
        }

        companion object {
            private const val VPA = "vpa"
        }
    }

    /**
     * Model class representing phone number details for the payment.
     *
     * @property phoneNumber The phone number for the payment.
     */
    @Parcelize
    data class Phone(val phoneNumber: String) : UpiCollectDetails(UpiCollectDetailsType.PHONE_NUMBER) {

        override fun getJsonRepresentation(): JSONObject {
            return super.getJsonRepresentation().apply {
                // The key is phoneNumber while the type is PHONE_NUMBER, giving
                // {"type":"PHONE_NUMBER","phoneNumber":phoneNumber}.
                put(PHONE_NUMBER, phoneNumber)
            }
        }

        companion object {
            private const val PHONE_NUMBER = "phoneNumber"
        }
    }
}
