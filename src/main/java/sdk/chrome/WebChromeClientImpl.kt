/*
 * A WebChromeClient that overrides nothing and keeps every default.
 */
package sdk.chrome

import android.webkit.WebChromeClient

class WebChromeClientImpl : WebChromeClient()
