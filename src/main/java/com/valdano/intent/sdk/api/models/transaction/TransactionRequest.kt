/*
 * Bundles an order ID and token with one payment mode into a Parcelable request, whose text form
 * shows the mode type before the order ID.
 */
package com.valdano.intent.sdk.api.models.transaction

import android.os.Parcelable
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PaymentMode
import kotlinx.parcelize.Parcelize

@Parcelize
class TransactionRequest(
    override val orderId: String,
    override val token: String,
    val paymentMode: PaymentMode
) : BaseTransactionRequest(orderId, token),
    Parcelable {

    override fun toString(): String {
        return "paymentMode = ${paymentMode.type}" + " | " + super.toString()
    }

}
