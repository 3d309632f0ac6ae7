/*
 * Reasons passed to the provider when the link button is hidden.
 */
package com.valdano.intent.sdk.api.ppeInstruments.models

public enum class LinkButtonHideReason {
  INVALID_CONSENT_URL,
  PPE_APP_NOT_FOUND_TO_HANDLE_INTENT,
  CONSENT_GRANTED,
  CONSENT_LIMIT_BREACHED,
  
}
