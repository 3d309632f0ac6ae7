package com.valdano.intent.sdk.api.models.transaction

/**
 * Transaction request, contains the common fields and methods without "payment mode" field
 *
 */
abstract class BaseTransactionRequest(open val orderId: String, open val token: String) {

    var headers: MutableMap<String, String> = mutableMapOf()

    /**
     * Prints only orderId; the token never appears in this string.
     */
    override fun toString(): String {
        return "orderId = $orderId"
    }
}
