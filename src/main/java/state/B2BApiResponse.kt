package state

import sdk.paypage.PayPageContext

/**
 * What the pay API's answer asks the SDK to do next.
 */
sealed class B2BApiResponse {
    class OpenIntentAction(val intentUrl: String, val appPackage: String) : B2BApiResponse()

    object UpiCollectAction : B2BApiResponse()

    class RedirectAction(val url: String, val payPageContext: PayPageContext) : B2BApiResponse()

    class FailureAction(val message: String?) : B2BApiResponse()

    class HttpErrorAction(val message: String, val code: Int) : B2BApiResponse()
}
