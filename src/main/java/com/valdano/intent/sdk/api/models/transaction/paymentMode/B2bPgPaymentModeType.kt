package com.valdano.intent.sdk.api.models.transaction.paymentMode

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Enum which holds all supported payment modes for the payment
 */
@Parcelize
enum class B2bPgPaymentModeType : Parcelable {
    /**
     * Constant names are written as the JSON type value, so renaming one changes the payload.
     */
    UPI_INTENT,
    PPE_INTENT,
    UPI_COLLECT,
    NET_BANKING,
    PAY_PAGE
}
