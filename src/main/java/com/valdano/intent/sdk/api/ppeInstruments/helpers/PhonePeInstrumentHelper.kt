/*
 * Picks instruments out of a merchant list by their type string and maps a chosen type to a
 * payment mode. A null list gives null or false instead of failing.
 */
package com.valdano.intent.sdk.api.ppeInstruments.helpers

import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.selectedInstrument.SelectedInstrument
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument

public object PhonePeInstrumentHelper {
  
  public fun getOneClickInstrument(merchantInstruments: List<Instrument>?): Instrument? {
    // Returns the first ONE_CLICK_PAY entry, and any later duplicates are ignored.
    return merchantInstruments?.find { it.type == "ONE_CLICK_PAY" }
  }
  
  public fun isOneClickInstrumentPresent(merchantInstruments: List<Instrument>?): Boolean {
    return getOneClickInstrument(merchantInstruments) != null
  }
  
  public fun getBankAccountInstrument(
    merchantInstruments: List<Instrument>?
  ): List<Instrument>? {
    return merchantInstruments?.filter { it.type == "UPI_ACCOUNT" }
  }
  
  public fun getPaymentMode(type: String, accountId: String?): PpeIntentPaymentMode {
    // Every type other than ONE_CLICK_PAY becomes an account selection, with a null accountId
    // turned into an empty string.
    return when (type) {
      "ONE_CLICK_PAY" -> PpeIntentPaymentMode(SelectedInstrument.OneClickPay)
      else -> PpeIntentPaymentMode(SelectedInstrument.Account(accountId.orEmpty()))
    }
  }
}
