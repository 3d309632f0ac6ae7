package com.valdano.intent.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.NetBankingPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiCollectDetails
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiCollectPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.ppeInstruments.contract.ErrorResponse
import com.valdano.intent.sdk.api.ppeInstruments.contract.SuccessResponse
import com.valdano.intent.sdk.core.EventSenderProvider
import com.valdano.intent.sdk.core.ObjectFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import payment.viewmodel.PgV2ViewModel
import sdk.log.Logger
import sdk.log.handler.LogHandler
import state.B2BApiResponse
import state.B2BScreenState
import stubs.PaymentBackendStandIn
import transaction.B2bPgV2Request
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TransactionTest {
    private val backend = PaymentBackendStandIn().start()
    private val activity = merchantActivity("M1")

    @After
    fun stop() = backend.stop()

    private fun pay(orderId: String, mode: PaymentMode, token: String = backend.issueToken()): List<Any?> {
        activity.callbacks.clear()
        activity.account.startTransaction(activity, TransactionRequest(orderId, token, mode), 7)
        await { activity.callbacks.isNotEmpty() }
        return activity.callbacks.single()
    }

    /**
     * Builds the view model with a B2bPgV2Request under "request" and "com.upi.app" under
     * "openIntentWithApp". A given lambda is wrapped as a PaymentCallback; otherwise none is
     * passed.
     */
    private fun viewModel(mode: String, token: String = "", callback: ((B2BScreenState) -> Unit)? = null) = PgV2ViewModel(
        EventSenderProvider.getObjectFactory(),
        Bundle().apply {
            putParcelable("request", B2bPgV2Request(token, "{}", mode, mutableMapOf()))
            putString("openIntentWithApp", "com.upi.app")
        },
        callback?.let { object : sdk.init.PaymentCallback { override fun onCallbackCompleted(b2BScreenState: B2BScreenState) = it(b2BScreenState) } })

    @Test
    fun eachModeEndsInTheCallbackItsAnswerCallsFor() {
        assertEquals(listOf("onSuccess", SuccessResponse("upi://pay?tr=order-1&app=com.upi.app", "com.upi.app")),
            pay("order-1", UpiIntentPaymentMode("com.upi.app")))
        assertEquals(listOf("onSuccess", SuccessResponse("${backend.url}/netbanking/HDFC?orderId=order-2", null)),
            pay("order-2", NetBankingPaymentMode("HDFC")))

        // The collect flow is judged by a captured debug log line, not by merchant callbacks, so
        // only debug messages are recorded.
        val logs = CopyOnWriteArrayList<String>()
        Logger.handler = object : LogHandler {
            override fun info(tag: String, message: String) {}
            override fun debug(tag: String, message: String) { logs.add(message) }
            override fun error(tag: String, message: String, throwable: Throwable?) {}
        }
        val crashes = CopyOnWriteArrayList<Throwable>()
        val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Crashes on any thread are collected instead of ending the run. The 300 ms pause lets
        // late ones surface.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        activity.account.startTransaction(activity, TransactionRequest("order-3", backend.issueToken(),
            UpiCollectPaymentMode(UpiCollectDetails.VPA("a@upi"))), 7)
        await { "exiting, was cancelled = false, key_txn_result = OK" in logs }
        Thread.sleep(300)
        // Restored before the assertion, so a failing check does not leave the collecting handler
        // installed.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun errorsReachTheMerchant() {
        val refused = pay("order-4", UpiIntentPaymentMode("com.upi.app"), "forged") as List<*>
        assertEquals("ERROR_B2B_API_RETURNED_ERROR", (refused[1] as ErrorResponse).code)
        assertTrue((refused[1] as ErrorResponse).message!!.contains("unknown token"))

        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the expected code stays ERROR_B2B_API_RETURNED_ERROR with
        // message "Network unavailable.".
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(listOf("onError", ErrorResponse("ERROR_B2B_API_RETURNED_ERROR", "Network unavailable.")),
            pay("order-5", UpiIntentPaymentMode("com.upi.app"), "forged"))

        activity.callbacks.clear()
        // "<html>" is not JSON. Its parse result is fed back as a PendingResult, and the raw text
        // is expected as the error message.
        activity.account.onCallbackCompleted(B2BScreenState.PendingResult(viewModel("UPI_INTENT").parseResponse("<html>")))
        assertEquals(listOf("onError", ErrorResponse("ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE", "<html>")), activity.callbacks.single())
    }

    @Test
    fun answersAreReadCollectFirstThenIntentThenRedirect() {
        val viewModel = viewModel("UPI_INTENT")
        // paymentModeType UPI_COLLECT wins over both URLs. Without it intentUrl wins, taking its
        // package from the bundle. redirectUrl alone gives RedirectAction, and nothing gives
        // FailureAction carrying the raw body.
        assertEquals(B2BApiResponse.UpiCollectAction,
            viewModel.parseResponse("""{"paymentModeType":"UPI_COLLECT","intentUrl":"upi://x","redirectUrl":"https://r"}"""))
        val intent = viewModel.parseResponse("""{"intentUrl":"upi://x","redirectUrl":"https://r"}""") as B2BApiResponse.OpenIntentAction
        assertEquals("upi://x com.upi.app", "${intent.intentUrl} ${intent.appPackage}")
        assertEquals("https://r", (viewModel.parseResponse("""{"redirectUrl":"https://r"}""") as B2BApiResponse.RedirectAction).url)
        assertEquals("{}", (viewModel.parseResponse("{}") as B2BApiResponse.FailureAction).message)
    }

    @Test
    fun payPageWaitsForItsContext() {
        // The order id is set only in ObjectFactory, yet the test expects it in the context
        // payload and redirect URL.
        ObjectFactory.put("merchantOrderId", "order-6")
        val states = CopyOnWriteArrayList<B2BScreenState>()
        viewModel("PAY_PAGE", backend.issueToken()) { states.add(it) }.startApiCall()
        await { states.isNotEmpty() }
        // Exactly one state is expected, a PendingResult holding a RedirectAction.
        val redirect = (states.single() as B2BScreenState.PendingResult).apiResponse as B2BApiResponse.RedirectAction
        assertEquals("${backend.url}/paypage/order-6", redirect.url)
        assertTrue(redirect.payPageContext.payload!!.contains("\"merchantOrderId\":\"order-6\""))
        assertEquals(ObjectFactory.get<String>("flowId"), redirect.payPageContext.flowId)
    }
}
