/*
 * Receives the web client's reports of finished page loads and main-frame load errors.
 */
package sdk.webclient

interface WebViewCallback {
    fun onReceivedError(url: String, error: String, title: String)
    fun onPageLoaded(url: String)
}
