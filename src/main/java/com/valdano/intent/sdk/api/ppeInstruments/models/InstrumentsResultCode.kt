/*
 * Result codes that the account provider receives together with an optional instrument list and
 * extra info.
 */
package com.valdano.intent.sdk.api.ppeInstruments.models

public enum class InstrumentsResultCode {
  SUCCESS,
  APP_NOT_INSTALLED,
  FEATURE_NOT_ENABLED,
  OLD_APP,
  NETWORK_UNAVAILABLE,
  API_TIME_OUT,
  INVALID_API_RESPONSE,
  APP_COMM_FAILED,
  DUPLICATE_INTENT_LAUNCH,
  INVALID_TOKEN,
  SDK_INIT_NOT_CALLED,
  ACTIVITY_WEAK_REF_DESTROYED,
}
