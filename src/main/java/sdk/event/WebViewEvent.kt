package sdk.event

sealed class WebViewEvent {
    /** A script (or javascript: URL) for the page to run. */
    class LoadUrl(val url: String) : WebViewEvent()
}
