package sdk.paypage

import android.webkit.JavascriptInterface

/**
 * What the web pay page reads from the SDK through the "PayPageContext" JavaScript interface.
 */
class PayPageContext {
    @get:JavascriptInterface
    var jsonData: String? = null

    @get:JavascriptInterface
    var payload: String? = null

    @get:JavascriptInterface
    var flowId: String? = null
}
