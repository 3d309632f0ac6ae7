/*
 * Forwards WebView load events to a WebViewCallback: each finished page's URL and, for failed
 * main-frame requests only, the URL, error description and page title.
 */
package sdk.webclient

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Reports the pay page's loads and its main frame's errors to callback.
 */
class WebViewClientImpl(private val callback: WebViewCallback) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String) {
        callback.onPageLoaded(url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Errors for images, scripts and other subresources are dropped, so only a failed page
        // load reaches callback.
        if (request.isForMainFrame) {
            callback.onReceivedError(request.url.toString(), error.description.toString(), view.title.orEmpty())
        }
    }
}
