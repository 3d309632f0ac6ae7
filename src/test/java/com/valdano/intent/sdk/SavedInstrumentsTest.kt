/*
 * Tests how the account fetches saved instruments and links the wallet app, against a backend
 * started for each test and a wallet app installed as needed. Each test builds a merchant screen
 * and starts a fetch or a link. It then waits for the recorded callbacks and compares them with
 * entries built by ready and granted. The shared setup maps merchant "M1" to "user-1" and gives
 * that user a bank account and an unavailable one-click entry.
 */
package com.valdano.intent.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Bundle
import app.bridge.PackageResolver
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import com.valdano.intent.sdk.core.ObjectFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PaymentBackendStandIn
import stubs.WalletAppStandIn

@RunWith(RobolectricTestRunner::class)
class SavedInstrumentsTest {
    private val backend = PaymentBackendStandIn().start()
    /**
     * The token is issued by this backend, unlike "forged", which it refuses.
     */
    private val token = backend.issueToken()

    private val instruments = JSONArray("""[
            {"type":"UPI_ACCOUNT","title":"Bank","logoUrl":"","accountId":"acc-1","isAvailable":true,"priority":1},
            {"type":"ONE_CLICK_PAY","title":"One click","logoUrl":"","isAvailable":false,"priority":2}]""")

    /**
     * Runs before each test's body. The wallet app's mapping ids and limit are reached through the
     * class and so are shared, which is why tests that change them set what they need.
     */
    init {
        WalletAppStandIn.mappingIds["M1"] = "user-1"
        WalletAppStandIn.oneClickLimit = 500
        backend.addUser("user-1", instruments)
    }

    @After
    fun stop() {
        // ppeSimMappingId is static and one test sets it, so it is cleared after every test.
        ObjectFactory.ppeSimMappingId = null
        backend.stop()
    }

    /**
     * Clears earlier entries, so the returned list holds only this fetch's callbacks. callbacks is
     * how many to wait for: a successful fetch with consent gives two, the instruments and then
     * granted.
     */
    private fun MerchantActivity.fetch(token: String, callbacks: Int = 1): List<List<Any?>> {
        this.callbacks.clear()
        account.getUserInstruments(token)
        await { this.callbacks.size >= callbacks }
        // Copied so that later callbacks cannot change the returned list.
        return this.callbacks.toList()
    }

    private fun MerchantActivity.link(): List<Any?> {
        callbacks.clear()
        account.linkPhonePe()
        await { callbacks.isNotEmpty() }
        // single() fails the test if the link produced more than one callback.
        return callbacks.single()
    }

    private fun ready(code: InstrumentsResultCode, info: String? = null) = listOf("onInstrumentsReady", code, info)
    /**
     * Expected after a successful fetch once consent has been recorded.
     */
    private val granted = listOf("hideLinkButton", LinkButtonHideReason.CONSENT_GRANTED)

    private fun linkedAccount(): MerchantActivity {
        // The wallet app is installed before the screen is built.
        WalletAppStandIn.install(PackageResolver.WALLET_APP_PACKAGE)
        return merchantActivity("M1")
    }

    @Test
    fun linkedUserGetsTheirInstruments() {
        // Appends a bare string to the instrument array; the expected result still holds only the
        // two instruments.
        instruments.put("retired")
        backend.recordConsent("user-1")
        val activity = linkedAccount()
        assertEquals(listOf(ready(InstrumentsResultCode.SUCCESS), granted), activity.fetch(token, 2))
        // The one-click entry has no account id and stays unavailable.
        assertEquals(listOf("UPI_ACCOUNT acc-1 true", "ONE_CLICK_PAY null false"),
            activity.instruments!!.map { "${it.type} ${it.accountId} ${it.isAvailable}" })
    }

    @Test
    fun simulatorUsesThePresetMappingId() {
        backend.recordConsent("user-1")
        // With the mapping ids cleared, the preset ppeSimMappingId under the sandbox environment
        // is the only way to reach the user; it is set after the screen is built and before the
        // fetch.
        WalletAppStandIn.mappingIds.clear()
        WalletAppStandIn.install(PackageResolver.SIMULATOR_APP_PACKAGE)
        val activity = merchantActivity("M1", PhonePeEnvironment.SANDBOX)
        ObjectFactory.ppeSimMappingId = "user-1"
        assertEquals(listOf(ready(InstrumentsResultCode.SUCCESS), granted), activity.fetch(token, 2))
        assertEquals(listOf("UPI_ACCOUNT", "ONE_CLICK_PAY"), activity.instruments!!.map { it.type.toString() })
    }

    @Test
    fun consentLinksTheAccountAndFetchesAgain() {
        val activity = linkedAccount()
        // Without consent, a fetch shows the link button and nothing else.
        assertEquals(listOf(listOf("showLinkButton")), activity.fetch(token))
        activity.callbacks.clear()
        activity.account.linkPhonePe()
        // Agreeing gives onConsentGiven and then a fresh fetch, so three callbacks arrive in that
        // order.
        WalletAppStandIn.finishConsent(activity, backend, "user-1", agree = true)
        await { activity.callbacks.size >= 3 }
        assertEquals(listOf(listOf("onConsentGiven"), ready(InstrumentsResultCode.SUCCESS), granted), activity.callbacks)
    }

    @Test
    fun preChecksComeFirst() {
        val activity = merchantActivity("M1")
        // The pre-checks are passed in order: empty token, no app, app too old, no network, SDK
        // not initialised. Each one is reached only after the ones before it are met.
        assertEquals(ready(InstrumentsResultCode.INVALID_TOKEN), activity.fetch("").single())
        assertEquals(ready(InstrumentsResultCode.APP_NOT_INSTALLED), activity.fetch(token).single())
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = PackageResolver.WALLET_APP_PACKAGE })
        assertEquals(ready(InstrumentsResultCode.OLD_APP), activity.fetch(token).single())
        WalletAppStandIn.install(PackageResolver.WALLET_APP_PACKAGE)
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The network is saved and put back, so the last check and later tests keep it.
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(ready(InstrumentsResultCode.NETWORK_UNAVAILABLE), activity.fetch(token).single())
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // Clearing appContext makes the account report that the SDK was not initialised.
        ObjectFactory.appContext = null
        assertEquals(ready(InstrumentsResultCode.SDK_INIT_NOT_CALLED), activity.fetch(token).single())
    }

    @Test
    fun appAndBackendAnswersDecideTheCode() {
        WalletAppStandIn.mappingIds.clear()
        // Without a mapping id the wallet app cannot answer, which gives APP_COMM_FAILED.
        assertEquals(ready(InstrumentsResultCode.APP_COMM_FAILED), linkedAccount().fetch(token).single())

        WalletAppStandIn.mappingIds["M1"] = "user-1"
        val forged = linkedAccount().fetch("forged").single()
        assertEquals(InstrumentsResultCode.INVALID_API_RESPONSE, forged[1])
        // additionalInfo carries the HTTP status, a comma and the backend's body.
        assertEquals("401, {\"code\":\"UNAUTHORIZED\",\"message\":\"unknown token\"}", forged[2])

        backend.recordConsent("user-1")
        // The backend hands out a 300 ms API timeout and answers saved instruments only after 1000
        // ms.
        backend.apiTimeoutMs = 300
        backend.savedInstrumentsDelayMs = 1000
        val slow = linkedAccount()
        // Waits until the screen has stored the timeout, so the fetch below uses 300 ms and times
        // out.
        await { slow.getSharedPreferences("payment_options_config", 0).getInt("payment_options_api_timeout", 0) == 300 }
        assertEquals(ready(InstrumentsResultCode.API_TIME_OUT), slow.fetch(token).single())
    }

    @Test
    fun appIsAskedWhetherOneClickPayIsPossible() {
        // This user's only entry is one click, and its config asks the wallet app to check the
        // amount 300 for sub entity "shop-1".
        backend.addUser("user-1", JSONArray("""[{"type":"ONE_CLICK_PAY","title":"","logoUrl":"","isAvailable":false,"priority":1}]"""),
            JSONObject().put("subEntityId", "shop-1").put("amountToCheck", 300))
        backend.recordConsent("user-1")
        val activity = linkedAccount()
        assertEquals(listOf(ready(InstrumentsResultCode.SUCCESS), granted), activity.fetch(token, 2))
        // With the shared limit of 500, the amount of 300 is allowed, so the entry comes back
        // available.
        assertEquals(true, activity.instruments!!.single().isAvailable)
        WalletAppStandIn.oneClickLimit = 299
        activity.fetch(token, 2)
        // A limit of 299, below 300, makes the same entry unavailable on the next fetch.
        assertEquals(false, activity.instruments!!.single().isAvailable)
    }

    @Test
    fun linkRules() {
        val activity = linkedAccount()
        // Before any fetch there is no consent URL, so linking hides the button with
        // INVALID_CONSENT_URL.
        assertEquals(listOf("hideLinkButton", LinkButtonHideReason.INVALID_CONSENT_URL), activity.link())
        activity.fetch(token)
        activity.callbacks.clear()
        activity.account.linkPhonePe()
        WalletAppStandIn.finishConsent(activity, backend, "user-1", agree = false)
        await { activity.callbacks.isNotEmpty() }
        // Declining gives only onConsentNotGiven.
        assertEquals(listOf(listOf("onConsentNotGiven")), activity.callbacks)

        activity.account.linkPhonePe()
        val consentUrl = "ppe://linkinstruments?mappingId=user-1"
        // The link above opened the consent screen, so a second link while it is open is refused
        // with DUPLICATE_INTENT_LAUNCH and the consent URL.
        assertEquals(ready(InstrumentsResultCode.DUPLICATE_INTENT_LAUNCH, consentUrl), activity.link())
        // The pending launch is carried through saved state, so a recreated screen also refuses a
        // duplicate.
        val state = Bundle().also { activity.account.onSaveInstanceState(it) }
        val recreated = merchantActivity("M1")
        recreated.account.onRestoreInstanceState(state)
        assertEquals(ready(InstrumentsResultCode.DUPLICATE_INTENT_LAUNCH, consentUrl), recreated.link())

        activity.callbacks.clear()
        // Answering the still-open consent launch with Status LIMIT_REACHED hides the button with
        // CONSENT_LIMIT_BREACHED.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("Status", "LIMIT_REACHED"))
        await { activity.callbacks.isNotEmpty() }
        assertEquals(listOf("hideLinkButton", LinkButtonHideReason.CONSENT_LIMIT_BREACHED), activity.callbacks.single())
    }
}
