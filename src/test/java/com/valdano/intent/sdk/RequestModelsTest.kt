/*
 * Checks request models without any screen. It covers which saved instruments the helper picks and
 * the payment-mode JSON it builds, the JSON of each payment mode, that request strings leave out
 * the token, and how the API URL follows the environment in ObjectFactory's static store.
 */
package com.valdano.intent.sdk

import app.bridge.ApiUrlBuilder
import app.bridge.PaymentModeDetails
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.NetBankingPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiCollectDetails
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiCollectPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.ppeInstruments.helpers.PhonePeInstrumentHelper
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.core.ObjectFactory
import network.ApiConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.valdano.intent.sdk.api.models.transaction.primitive.TransactionRequest as PrimitiveTransactionRequest

@RunWith(RobolectricTestRunner::class)
class RequestModelsTest {

    /**
     * type fills the first two arguments and the account id varies; the other arguments stay
     * fixed.
     */
    private fun instrument(type: String, accountId: String?) = Instrument(type, type, null, "", accountId, true, 1)

    @Test
    fun helperPicksInstrumentsAndBuildsThePaymentMode() {
        val instruments = listOf(instrument("UPI_ACCOUNT", "a1"), instrument("ONE_CLICK_PAY", null), instrument("UPI_ACCOUNT", "a2"))
        // The one-click instrument is found even when it is not first in the list.
        assertEquals("ONE_CLICK_PAY", PhonePeInstrumentHelper.getOneClickInstrument(instruments)?.type)
        // With the one-click entry filtered out, the helper reports none present.
        assertFalse(PhonePeInstrumentHelper.isOneClickInstrumentPresent(instruments.filter { it.type != "ONE_CLICK_PAY" }))
        // Bank instruments keep their list order, a1 then a2, and the one-click entry is skipped.
        assertEquals(listOf("a1", "a2"), PhonePeInstrumentHelper.getBankAccountInstrument(instruments)?.map { it.accountId })
        // A null list gives null, not an empty list.
        assertNull(PhonePeInstrumentHelper.getBankAccountInstrument(null))

        val account = PhonePeInstrumentHelper.getPaymentMode("UPI_ACCOUNT", "a1")
        // A bank-account mode carries its account id as an ACCOUNT constraint; the strings are
        // compared whole, so key order and any extra field matter.
        assertEquals("""{"type":"PPE_INTENT","instrumentConstraints":[{"type":"ACCOUNT","encryptedAccountId":"a1"}]}""",
            account.getJsonRepresentation().toString())
        assertEquals(PaymentModeDetails.ACCOUNT, account.getSelectedInstrumentForEvents())
        val oneClick = PhonePeInstrumentHelper.getPaymentMode("ONE_CLICK_PAY", null)
        // One click takes no account id and writes only the oneClickPay flag, with a different
        // event label from the account mode.
        assertEquals("""{"type":"PPE_INTENT","oneClickPay":true}""", oneClick.getJsonRepresentation().toString())
        assertEquals(PaymentModeDetails.FLASHPE, oneClick.getSelectedInstrumentForEvents())
    }

    @Test
    fun eachPaymentModeWritesItsJson() {
        // The target app and the bank id are each written under their own key after the type.
        assertEquals("""{"type":"UPI_INTENT","targetApp":"com.upi.app"}""", UpiIntentPaymentMode("com.upi.app").getJsonRepresentation().toString())
        assertEquals("""{"type":"NET_BANKING","bankId":"HDFC"}""", NetBankingPaymentMode("HDFC").getJsonRepresentation().toString())
        assertEquals("""{"type":"UPI_COLLECT","details":{"type":"VPA","vpa":"a@upi"},"message":"pay"}""",
            UpiCollectPaymentMode(UpiCollectDetails.VPA("a@upi"), "pay").getJsonRepresentation().toString())
        // The phone variant is built without a message, and no "message" key is written at all.
        assertEquals("""{"type":"UPI_COLLECT","details":{"type":"PHONE_NUMBER","phoneNumber":"9999"}}""",
            UpiCollectPaymentMode(UpiCollectDetails.Phone("9999")).getJsonRepresentation().toString())
    }

    @Test
    fun transactionRequestStringsNeverShowTheToken() {
        // Only the payment mode type and the order id appear; the token argument is left out.
        val request = TransactionRequest("order-1", "secret-token", UpiIntentPaymentMode("com.upi.app"))
        assertEquals("paymentMode = UPI_INTENT | orderId = order-1", request.toString())
        val primitive = PrimitiveTransactionRequest("order-2", "secret-token", "{}")
        // The primitive request prints its target app, null here, and its raw JSON, but still not
        // the token.
        assertEquals("targetAppPackageName = null | requestJSON = {} | orderId = order-2", primitive.toString())
    }

    @Test
    fun apiUrlFollowsTheEnvironment() {
        // A real ObjectFactory on the test application, needed for building URLs; the environment
        // is put into the static store before each build.
        val factory = ObjectFactory(RuntimeEnvironment.getApplication())
        fun url(environment: PhonePeEnvironment?): String {
            // Putting null covers the case where no environment is set.
            ObjectFactory.put("merchantSdkEnv", environment)
            return ApiUrlBuilder.buildApiUrl(factory, "/apis/pg", "/pay")
        }
        assertEquals("${ApiConfig.ApiHost.API_PRODUCTION.url}/apis/pg/pay", url(PhonePeEnvironment.RELEASE))
        // No environment falls back to the production host.
        assertEquals("${ApiConfig.ApiHost.API_PRODUCTION.url}/apis/pg/pay", url(null))
        assertEquals("${ApiConfig.ApiHost.API_STAGE.url}/apis/pg/pay", url(PhonePeEnvironment.STAGE))
        // Sandbox and stage simulator switch both the host and the sub path, from "/apis/pg" to
        // "/apis/pg-sandbox".
        assertEquals("${ApiConfig.ApiHost.SIMULATOR_UAT.url}/apis/pg-sandbox/pay", url(PhonePeEnvironment.SANDBOX))
        assertEquals("${ApiConfig.ApiHost.SIMULATOR_STAGE.url}/apis/pg-sandbox/pay", url(PhonePeEnvironment.STAGE_SIMULATOR))
    }
}
