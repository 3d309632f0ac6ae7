package com.valdano.intent.sdk

import app.bridge.PackageResolver
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.SdkStartupCoroutine
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.init.PhonePeSdk
import sdk.log.Logger
import sdk.log.handler.LogHandlerImpl
import stubs.PaymentBackendStandIn
import stubs.WalletAppStandIn

@RunWith(RobolectricTestRunner::class)
class SdkInitTest {
    /**
     * Started at construction, so the host property is set before any test body calls the SDK.
     */
    private val backend = PaymentBackendStandIn().start()
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    /**
     * Reads ObjectFactory's flowId on each call and keeps only events of that flow with the given
     * name.
     */
    private fun eventsOfThisFlow(name: String) =
        backend.events.filter { it.getString("flowId") == ObjectFactory.get<String>("flowId") && it.getString("name") == name }

    @Test
    fun initDeliversTheInitEvent() {
        assertTrue(PhonePeSdk.init(context, "M1", PhonePeEnvironment.STAGE, true, "app-1"))
        assertTrue(Logger.handler is LogHandlerImpl)
        await { eventsOfThisFlow("SDK_API_CALLED").isNotEmpty() }
        val event = eventsOfThisFlow("SDK_API_CALLED").single()
        val params = event.getJSONObject("params")
        assertEquals("INIT", params.getString("sdkApiName"))
        assertEquals("M1", params.getString("manifestMerchantId"))
        assertEquals("app-1", params.getString("manifestAppId"))
        assertEquals("STAGE", params.getString("sdkEnvKey"))
        assertEquals("M1", event.getString("merchantId"))
    }

    @Test
    fun withoutAppIdEventsWaitInTheQueue() {
        // No app id is passed, so after a 500 ms pause nothing has arrived. One
        // SdkStartupCoroutine run then delivers exactly one event.
        assertTrue(PhonePeSdk.init(context, "M1", PhonePeEnvironment.RELEASE))
        Thread.sleep(500)
        assertTrue(eventsOfThisFlow("SDK_API_CALLED").isEmpty())
        runBlocking { SdkStartupCoroutine() }
        assertEquals(1, eventsOfThisFlow("SDK_API_CALLED").size)
    }

    @Test
    fun refusedEventsAreKeptForTheNextTry() {
        backend.refuseEvents = true
        assertTrue(PhonePeSdk.init(context, "M1", PhonePeEnvironment.RELEASE, true, "app-1"))
        Thread.sleep(500)
        runBlocking { SdkStartupCoroutine() }
        assertTrue(eventsOfThisFlow("SDK_API_CALLED").isEmpty())
        backend.refuseEvents = false
        runBlocking { SdkStartupCoroutine() }
        assertEquals(1, eventsOfThisFlow("SDK_API_CALLED").size)
    }

    @Test
    fun backendCanDisablePaymentOptions() {
        WalletAppStandIn.install(PackageResolver.WALLET_APP_PACKAGE)
        backend.disablePaymentOptions("M2")
        val activity = merchantActivity("M2")
        val preferences = context.getSharedPreferences("payment_options_config", 0)
        // The preference defaults to true, so the wait ends only once the fetched false has been
        // stored.
        await { !preferences.getBoolean("payment_options_is_enabled", true) }
        activity.account.getUserInstruments(backend.issueToken())
        await { activity.callbacks.isNotEmpty() }
        assertEquals(listOf("onInstrumentsReady", InstrumentsResultCode.FEATURE_NOT_ENABLED, null), activity.callbacks.single())
    }
}
