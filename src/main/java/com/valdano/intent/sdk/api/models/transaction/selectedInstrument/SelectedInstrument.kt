/*
 * Closed set of selectable instruments: an account identified by ID, or the stateless
 * one-click-pay option.
 */
package com.valdano.intent.sdk.api.models.transaction.selectedInstrument

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class SelectedInstrument : Parcelable {
    @Parcelize
    class Account(val accountId: String) : SelectedInstrument()

    @Parcelize
    object OneClickPay : SelectedInstrument()
}
