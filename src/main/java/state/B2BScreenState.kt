package state

import android.os.Bundle

/**
 * A payment's state as its screen reports it. Completed is a screen result, so it is handled
 * wherever a ScreenResult is.
 */
sealed class B2BScreenState {
    class PendingResult(val apiResponse: B2BApiResponse) : B2BScreenState()

    open class ScreenResult(
        val result: String?,
        val isCanceled: Boolean?,
        val intentExtraBundle: Bundle?
    ) : B2BScreenState()

    class Completed(result: String?, isCanceled: Boolean?, intentExtraBundle: Bundle?) :
        ScreenResult(result, isCanceled, intentExtraBundle)
}
