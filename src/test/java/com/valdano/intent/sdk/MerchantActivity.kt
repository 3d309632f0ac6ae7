/*
 * Provides a merchant screen for tests and two helpers: merchantActivity builds and starts one
 * through Robolectric, and await pumps the main looper until a condition holds. The screen creates
 * its account in onCreate, so the extras must be set before it starts. It logs every callback into
 * callbacks, which tests clear, trigger and then wait on.
 */
package com.valdano.intent.sdk

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.ppeInstruments.PhonePeUserAccount
import com.valdano.intent.sdk.api.ppeInstruments.contract.ErrorResponse
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.contract.SuccessResponse
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A merchant screen that builds its PhonePeUserAccount in onCreate, for the "merchantId" and
 * "environment" extras, and records the SDK's callbacks, each as its name and arguments.
 */
class MerchantActivity : AppCompatActivity(), PhonePeUserAccountProvider {
    /**
     * Copy-on-write, so callbacks added from other threads can be read or copied while a test
     * iterates. Each entry is the callback name followed by its arguments.
     */
    val callbacks = CopyOnWriteArrayList<List<Any?>>()
    var instruments: List<Instrument>? = null
    lateinit var account: PhonePeUserAccount

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing environment extra falls back to the release environment's name; an unknown
        // name makes valueOf throw.
        val environment = intent.getStringExtra("environment") ?: PhonePeEnvironment.RELEASE.name
        // A missing "merchantId" extra throws here.
        account = PhonePeUserAccount(this, WeakReference(this), intent.getStringExtra("merchantId")!!, PhonePeEnvironment.valueOf(environment))
    }

    override fun onInstrumentsReady(resultCode: InstrumentsResultCode, instruments: List<Instrument>?, additionalInfo: String?) {
        this.instruments = instruments
        // The list itself is kept in instruments rather than in the entry, so entries can be
        // compared with ones built in the tests.
        callbacks.add(listOf("onInstrumentsReady", resultCode, additionalInfo))
    }

    override fun showLinkButton() { callbacks.add(listOf("showLinkButton")) }
    override fun hideLinkButton(reason: LinkButtonHideReason) { callbacks.add(listOf("hideLinkButton", reason)) }
    override fun onConsentNotGiven() { callbacks.add(listOf("onConsentNotGiven")) }
    override fun onConsentGiven() { callbacks.add(listOf("onConsentGiven")) }
    override fun onSuccess(response: SuccessResponse) { callbacks.add(listOf("onSuccess", response)) }
    override fun onError(response: ErrorResponse) { callbacks.add(listOf("onError", response)) }
}

/** Runs the main looper until condition holds, for at most 10 s. */
fun await(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        // Idling runs the work posted to the main thread, and the sleep gives background threads
        // time to post more.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // Checked once more after the loop, so a condition met right at the deadline still passes;
    // otherwise the test fails with this message.
    assertTrue("condition not met in time", condition())
}

/**
 * setup() takes the screen through create, start and resume, so account exists when this returns.
 */
fun merchantActivity(merchantId: String, environment: PhonePeEnvironment = PhonePeEnvironment.RELEASE): MerchantActivity =
    Robolectric.buildActivity(MerchantActivity::class.java,
        Intent().putExtra("merchantId", merchantId).putExtra("environment", environment.name)).setup().get()
