package sdk.bridge

import android.app.Activity
import android.webkit.JavascriptInterface
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import app.bridge.BridgeEventLogger
import app.callback.BridgeCallback
import app.webintent.WebIntentData
import appcomm.OcpModels.OcpEligibilityChecker
import com.valdano.intent.sdk.core.ContinuationCallback
import com.valdano.intent.sdk.core.EventSenderProvider
import com.valdano.intent.sdk.core.ObjectFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import sdk.event.WebViewEvent
import sdk.viewmodel.WebViewModel
import kotlin.coroutines.suspendCoroutine

/**
 * The web pay page's "NativeSDK" interface. Each answer goes to the page as the script
 * `callback(json)`, run through the WebViewModel of the screen given as "bridgeCallback".
 */
class BridgeHandler(val objectFactory: ObjectFactory, val initializationBundle: ObjectFactory.InitializationBundle) {

    private val bridgeCallback = initializationBundle.values["bridgeCallback"] as BridgeCallback?
    private val webViewModel = (bridgeCallback as? ViewModelStoreOwner)?.let { ViewModelProvider(it).get(WebViewModel::class.java) }

    /**
     * Opens request's "intentUrl" (request is JSON: {"intentUrl":"upi://pay?..."}) in the app that
     * takes it; callback then gets {"result":"SUCCESS" or "FAILURE","response":the app's "response"
     * extra,"context":context}.
     */
    @JavascriptInterface
    fun invokeAppIntent(request: String, context: String?, callback: String) {
        BridgeEventLogger.sendInvokeAppIntentStarted(request, context, callback)
        val webIntentData = WebIntentData(context, callback)
        bridgeCallback?.openIntent(JSONObject(request).getString("intentUrl")) { resultCode, data ->
            val result = if (resultCode == Activity.RESULT_OK) "SUCCESS" else "FAILURE"
            val response = data?.getStringExtra("response")
            BridgeEventLogger.sendInvokeAppIntentResponse(result, response)
            sendCallback(webIntentData.callback, JSONObject().put("result", result).put("response", response).put("context", webIntentData.context))
        }
    }

    /**
     * Asks the wallet app whether its user can pay request's "amount" to its "subEntityId" in one
     * click (request is JSON: {"subEntityId":"S1","amount":100}); callback then gets
     * {"isOneClickPayPossible":true or false}.
     */
    @JavascriptInterface
    fun isOneClickPayPossible(request: String, callback: String) {
        val json = JSONObject(request)
        CoroutineScope(Dispatchers.IO).launch {
            val checker = OcpEligibilityChecker(objectFactory, json.getString("subEntityId"), json.getInt("amount"))
            val response: String = suspendCoroutine { continuation ->
                EventSenderProvider.communicateWithApp(objectFactory, checker, ContinuationCallback(continuation))
            }
            BridgeEventLogger.sendOneClickPayPossibleCallback()
            sendCallback(callback, JSONObject().put("isOneClickPayPossible", OcpEligibilityChecker.isOcpPayPossible(response)))
        }
    }

    private fun sendCallback(callback: String?, result: JSONObject) {
        webViewModel?.events?.postValue(WebViewEvent.LoadUrl("$callback($result)"))
    }
}
