package app.bridge

/** The SDK API named in an SDK_API_CALLED event. */
enum class SdkApiName {
    INIT,
    SDK_PHONEPE_USER_ACCOUNT_INIT,
    SDK_GET_SAVED_INSTRUMENTS,
    LINK_SAVED_INSTRUMENTS_STARTED,
    PG_PAY_V2
}

/** The merchant callback named in an SDK_MERCHANT_CALLBACK_SENT event. */
enum class MerchantCallbackName {
    ON_INSTRUMENTS_READY,
    SHOW_LINK_BUTTON,
    HIDE_LINK_BUTTON,
    ON_CONSENT_GIVEN,
    ON_CONSENT_NOT_GIVEN
}

/** How a transaction pays, as reported in events. */
enum class PaymentModeDetails {
    FLASHPE,
    ACCOUNT,
    PPE_DIRECT,
    UPI_DIRECT
}
