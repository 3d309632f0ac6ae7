/*
 * Hosts a WebView that loads the URL from its arguments and exposes native bridge objects to the
 * page's JavaScript. onViewCreated takes the ObjectFactory from the arguments, builds
 * BridgeHandler and DataStore from one shared initialization bundle, registers five JavaScript
 * names and then loads the page. Activity-scoped WebViewModel events feed runScript, and onDestroy
 * undoes the setup and releases the factory.
 */
package sdk.web

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.bridge.PackageResolver
import app.callback.BridgeCallback
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.core.ObjectFactory
import sdk.bridge.BridgeHandler
import sdk.bridge.DataStore
import sdk.bridge.ManagerBridge
import sdk.chrome.WebChromeClientImpl
import sdk.event.WebViewEvent
import sdk.log.Logger
import sdk.model.SdkContext
import sdk.paypage.PayPageContext
import sdk.viewmodel.WebViewModel
import sdk.webclient.WebViewCallback
import sdk.webclient.WebViewClientImpl

class WebFragment : Fragment(), WebViewCallback {

    companion object {
        var sessionCounter = 0

    }

    /**
     * These lateinit fields are assigned in onViewCreated and must not be read before it.
     */
    lateinit var webViewModel: WebViewModel
    lateinit var dataStore: DataStore
    lateinit var bridgeHandler: BridgeHandler
    /**
     * One instance serves both the SMSManager and PermissionManager JavaScript names.
     */
    val managerBridge: ManagerBridge = ManagerBridge()
    lateinit var objectFactory: ObjectFactory
    lateinit var webView: WebView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = requireView().findViewById<WebView>(R.id.webView)!!
        // A missing "data_factory" argument makes this cast throw, so the fragment needs it in its
        // arguments.
        this.objectFactory =
            arguments?.getParcelable<ObjectFactory>("data_factory") as ObjectFactory
        // Scoped to the activity, so the activity and this fragment share one WebViewModel and its
        // events.
        this.webViewModel = ViewModelProvider(requireActivity()).get(WebViewModel::class.java)
        val initializationBundle =
            objectFactory.get(ObjectFactory.InitializationBundle::class.java)

        // The callback must be in the bundle before the two get calls below, which build from it.
        if (activity is BridgeCallback) {
            initializationBundle.put("bridgeCallback", activity)
        }

        this.bridgeHandler =
            objectFactory.get(BridgeHandler::class.java, initializationBundle)
        this.dataStore =
            objectFactory.get(DataStore::class.java, initializationBundle)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        webView.webChromeClient = WebChromeClientImpl()
        // Reuses a PayPageContext already in the static store, or else a fresh one; its jsonData
        // is then overwritten with the SdkContext JSON.
        val payPageContext: PayPageContext =
            ObjectFactory.get<PayPageContext>("payPageContext") ?: PayPageContext()
        payPageContext.jsonData = objectFactory.get(SdkContext::class.java).toJson()
        webView.addJavascriptInterface(payPageContext, "PayPageContext")
        webView.addJavascriptInterface(dataStore, "NativeStore")
        webView.addJavascriptInterface(bridgeHandler, "NativeSDK")
        webView.addJavascriptInterface(managerBridge, "SMSManager")
        webView.addJavascriptInterface(managerBridge, "PermissionManager")
        webView.webViewClient = WebViewClientImpl(this)
        webView.clearCache(true)

        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        }
        // Observing with viewLifecycleOwner stops delivery when the view is destroyed.
        webViewModel.events.observe(viewLifecycleOwner) { event -> onViewModelEvent(event) }
        val url: String? = arguments?.getString("URL")
        // JavaScript is enabled after the interfaces are added and before loading; a null URL
        // loads an empty string.
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.loadUrl(url.orEmpty())
    }

    override fun onStop() {
        webView.removeAllViews()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    override fun onReceivedError(url: String, error: String, title: String) {
        Logger.debug("WebFragment", "onReceivedError")
    }

    override fun onPageLoaded(url: String) {
    }

    /**
     * The interfaces and the chrome client are detached before destroy, and then the factory is
     * released through PackageResolver.
     */
    override fun onDestroy() {
        webView.removeAllViews()
        webView.stopLoading()
        webView.webChromeClient = null
        webView.removeJavascriptInterface("NativeSDK")
        webView.removeJavascriptInterface("NativeStore")
        webView.removeJavascriptInterface("SMSManager")
        webView.removeJavascriptInterface("PermissionManager")
        webView.removeJavascriptInterface("PayPageContext")
        webView.clearHistory()
        webView.destroy()
        PackageResolver.release(objectFactory)
        super.onDestroy()
    }

    /**
     * Only LoadUrl events act; their url field is run as a script, not navigated to.
     */
    private fun onViewModelEvent(event: WebViewEvent) {
        if (event is WebViewEvent.LoadUrl) {
            this.runScript(event.url)
        }
    }

    private fun evaluateScript(javaScript: String) {
        webView.evaluateJavascript(javaScript) { result -> ignoreResult(result) }
    }

    private fun ignoreResult(s: String) {
        // do nothing
    }

    /**
     * Posts to the UI thread because evaluateJavascript must run there; requireActivity throws if
     * the fragment is detached.
     */
    fun runScript(script: String) {
        requireActivity().runOnUiThread { evaluateScript(script) }
    }
}
