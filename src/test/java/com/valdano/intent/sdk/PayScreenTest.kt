/*
 * Runs B2BPgActivity end to end against the backend object started for each test. payScreen starts
 * the SDK and the pay screen with a V1 request, payPage waits for its WebFragment, and answer
 * replies to the activity the screen started. The tests cover launched intents and error results,
 * the pay page's WebView settings and interfaces, and answers delivered back to the page's
 * JavaScript callbacks.
 */
package com.valdano.intent.sdk

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.webkit.WebSettings
import android.webkit.WebView
import app.bridge.PackageResolver
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.core.EventSenderProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.bridge.BridgeHandler
import sdk.init.PhonePeSdk
import sdk.init.SdkConfig
import sdk.model.SdkContext
import sdk.paypage.PayPageContext
import sdk.web.WebFragment
import stubs.PaymentBackendStandIn
import stubs.WalletAppStandIn
import ui.B2BPgActivity

@RunWith(RobolectricTestRunner::class)
class PayScreenTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own backend, stopped after
     * it in stop.
     */
    private val backend = PaymentBackendStandIn().start()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    /** The pay screen for a V1 request, to apiUrl, whose instrument is of type. */
    private fun payScreen(type: String, apiUrl: String? = null): B2BPgActivity {
        PhonePeSdk.init(context, "M1", PhonePeEnvironment.RELEASE)
        val factory = EventSenderProvider.getObjectFactory()
        // The instrument type decides the backend's answer: as the tests below show, UPI_INTENT
        // gives an intent URL, PAY_PAGE a redirect and CARD a failure.
        val data = """{"merchantTransactionId":"T1","paymentInstrument":{"type":"$type"}}"""
        // With no "KEY_B2B_PG_FLOW" extra the screen takes the V1 path. apiUrl, when given,
        // selects a different endpoint, as in the first test's last check.
        val intent = Intent(context, B2BPgActivity::class.java)
            .putExtra("request", SdkConfig(data, apiUrl, null, "https://shop.example/done", mapOf("X-VERIFY" to "sum###1")))
            .putExtra("sdk_context", SdkContext(factory))
            .putExtra("data_factory", factory)
            .putExtra("openIntentWithApp", "com.upi.app")
        return Robolectric.buildActivity(B2BPgActivity::class.java, intent).setup().get()
    }

    private fun payPage(activity: B2BPgActivity): WebView {
        // singleOrNull gives null while there are no fragments or several, so the wait lasts until
        // exactly one fragment has a view.
        await { (activity.supportFragmentManager.fragments.singleOrNull() as WebFragment?)?.view != null }
        return (activity.supportFragmentManager.fragments.single() as WebFragment).webView
    }

    /** Answers the activity that screen started, and gives that activity's intent. */
    private fun answer(screen: B2BPgActivity, code: Int, response: String): Intent {
        // Takes the next started activity off the shadow's queue, so each call answers a new
        // launch.
        val started = shadowOf(screen).nextStartedActivityForResult.intent
        // The reply carries the "response" extra that the screen reads as the app's result.
        shadowOf(screen).receiveResult(started, code, Intent().putExtra("response", response))
        return started
    }

    @Test
    fun intentUrlAndFailureBecomeTheScreensResult() {
        val screen = payScreen("UPI_INTENT")
        // The app is launched only after the backend answers, so the test waits for the launch
        // before answering it.
        await { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val started = answer(screen, RESULT_OK, "Status=SUCCESS")
        assertEquals("upi://pay?tr=T1", started.dataString)
        assertEquals("sum###1", backend.payV1Verify)
        // The package matches the "openIntentWithApp" extra set in payScreen.
        assertEquals("com.upi.app", started.`package`)
        assertEquals(RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("Status=SUCCESS", shadowOf(screen).resultIntent.getStringExtra("key_txn_result"))

        val failed = payScreen("CARD")
        // A failed pay answer finishes the screen without starting anything.
        await { failed.isFinishing }
        assertEquals(RESULT_CANCELED, shadowOf(failed).resultCode)
        val result = shadowOf(failed).resultIntent
        assertEquals("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", result.getStringExtra("key_error_code"))
        // The error text carries the backend's message, which includes BAD_REQUEST.
        assertTrue(result.getStringExtra("key_error_result")!!.contains("BAD_REQUEST"))

        // An endpoint whose 2xx answer has no "success" field.
        val noSuccessField = payScreen("UPI_INTENT", "/payments/v2/sdk/payment-options")
        await { noSuccessField.isFinishing }
        assertEquals("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", shadowOf(noSuccessField).resultIntent.getStringExtra("key_error_code"))
    }

    @Test
    fun redirectLoadsThePayPageWithItsInterfaces() {
        val webView = payPage(payScreen("PAY_PAGE"))
        // The redirect URL is the backend's page for transaction T1.
        assertEquals("${backend.url}/paypage/T1", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // Mixed content is refused, so the page cannot load plain http resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        for (name in listOf("NativeSDK", "NativeStore", "SMSManager", "PermissionManager")) {
            assertNotNull(shadowOf(webView).getJavascriptInterface(name))
        }
        val page = shadowOf(webView).getJavascriptInterface("PayPageContext") as PayPageContext
        // Compared with a freshly built SdkContext, since both read the same application's package
        // data.
        assertEquals(SdkContext(EventSenderProvider.getObjectFactory()).toJson(), page.jsonData)
    }

    @Test
    fun pageGetsTheAnswersToItsBridgeCalls() {
        val screen = payScreen("PAY_PAGE")
        val webView = payPage(screen)
        // Calls the bridge directly, as page JavaScript would; the assertion below shows "c1"
        // echoed back as context and "onIntent" used as the callback name.
        val bridge = shadowOf(webView).getJavascriptInterface("NativeSDK") as BridgeHandler
        bridge.invokeAppIntent("""{"intentUrl":"upi://pay?tr=T2"}""", "c1", "onIntent")
        // The bridge's launch goes through openIntent, and answering it with RESULT_OK yields
        // result SUCCESS in the callback.
        assertEquals("upi://pay?tr=T2", answer(screen, RESULT_OK, "Status=SUCCESS").dataString)
        await { shadowOf(webView).lastEvaluatedJavascript != null }
        assertEquals("""onIntent({"result":"SUCCESS","response":"Status=SUCCESS","context":"c1"})""",
            shadowOf(webView).lastEvaluatedJavascript)

        // One click is possible here because the amount of 100 is below the wallet app's limit of
        // 500.
        WalletAppStandIn.install(PackageResolver.WALLET_APP_PACKAGE)
        WalletAppStandIn.oneClickLimit = 500
        bridge.isOneClickPayPossible("""{"subEntityId":"S1","amount":100}""", "onOcp")
        // Waits for the exact call, because the previous JavaScript is still there and would
        // satisfy a non-null check.
        await { shadowOf(webView).lastEvaluatedJavascript == """onOcp({"isOneClickPayPossible":true})""" }
    }
}
