/*
 * A listener that is handed a B2BScreenState through onCallbackCompleted.
 */
package sdk.init

import state.B2BScreenState

interface PaymentCallback {
    fun onCallbackCompleted(b2BScreenState: B2BScreenState)
}
