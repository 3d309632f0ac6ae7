package com.valdano.intent.sdk.api.models.transaction.primitive

import android.os.Parcelable
import com.valdano.intent.sdk.api.models.transaction.BaseTransactionRequest
import kotlinx.parcelize.Parcelize

/**
 * Represents the request object for doing a transaction through the SDK.
 *
 * @constructor
 * Creates a transaction request
 *
 * @property orderId Order ID for the transaction.
 * @property token Token for the transaction.
 * @property requestJSON JSON string to use for the transaction.
 * @property targetAppPackageName Package name of the app to handle the transaction, if any.
 */
@Parcelize
class TransactionRequest(
    override val orderId: String,
    override val token: String,
    val requestJSON: String,
    val targetAppPackageName: String? = null
) :
    BaseTransactionRequest(orderId, token), Parcelable {

    /**
     * Puts targetAppPackageName and requestJSON first, then appends the base class's own string.
     */
    override fun toString(): String {
        // A null package name prints as "null". requestJSON is inserted whole, so the output grows
        // with the request body.
        return "targetAppPackageName = $targetAppPackageName | requestJSON = $requestJSON | ${super.toString()}"
    }
}
