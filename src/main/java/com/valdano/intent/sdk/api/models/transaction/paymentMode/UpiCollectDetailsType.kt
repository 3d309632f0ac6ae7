package com.valdano.intent.sdk.api.models.transaction.paymentMode

/**
 * What a UPI collect is addressed to; the constant name is written as the JSON type value.
 */
enum class UpiCollectDetailsType {
    VPA,
    PHONE_NUMBER
}
