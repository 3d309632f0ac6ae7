package com.valdano.intent.sdk.api.ppeInstruments.contract

/**
 * A transaction's next step: the intent or redirect URL, and the app to open an intent URL in.
 */
data class SuccessResponse(val url: String, val packageName: String?)

data class ErrorResponse(val code: String, val message: String?)
