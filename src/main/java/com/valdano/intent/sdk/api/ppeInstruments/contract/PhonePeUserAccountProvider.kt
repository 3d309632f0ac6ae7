/*
 * Callback contract an implementer supplies to receive instrument results, link-button show and
 * hide requests, consent outcomes, and final success or error responses.
 */
package com.valdano.intent.sdk.api.ppeInstruments.contract

import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason

public interface PhonePeUserAccountProvider {
  public fun onInstrumentsReady(
      resultCode: InstrumentsResultCode,
      instruments: List<Instrument>? = null,
      additionalInfo: String? = null,
  )

  public fun showLinkButton()

  public fun hideLinkButton(reason: LinkButtonHideReason)

  public fun onConsentNotGiven()

  /**
   * Only onConsentGiven has a default empty body, so implementers may leave it out.
   */
  public fun onConsentGiven() {}

  public fun onSuccess(response: SuccessResponse)

  public fun onError(response: ErrorResponse)
}
