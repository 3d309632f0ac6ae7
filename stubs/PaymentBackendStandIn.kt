/*
 * Stand-in for the payment backend that the SDK calls (the real one is a remote service that can't
 * be had here). It is a small HTTP server on 127.0.0.1, its port from the system property
 * "valdano.backend.port" (0, the default, takes a free one), and start() points the SDK's
 * ApiConfig hosts at it. It serves, under the SDK's API paths:
 * - the payment-options settings per merchant id, and the analytics event endpoint, which keeps
 *   what it receives;
 * - the V2 pay call and the pay page's context, and the V1 pay call;
 * - the saved-instruments call, from the users, instruments and consents it was given.
 * Its answers are built from each request; a token that it did not issue is refused.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import network.ApiConfig
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PaymentBackendStandIn {

    /** A wallet user known to the backend: instruments and one-click-pay details for merchants. */
    class User(val instruments: JSONArray, val ocpDetails: JSONObject?) {
        @Volatile
        var consentGiven = false
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", Integer.getInteger("valdano.backend.port", 0)), 0)
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val disabledMerchants = ConcurrentHashMap.newKeySet<String>()
    private val users = ConcurrentHashMap<String, User>()

    /** Every event received, each with the merchantId, appId and source of its batch. */
    val events = CopyOnWriteArrayList<JSONObject>()

    /** The X-VERIFY header of the last V1 pay call. */
    @Volatile
    var payV1Verify: String? = null

    /** While true, event batches are refused with 503. */
    @Volatile
    var refuseEvents = false

    /** The saved-instruments call answers after this many milliseconds. */
    @Volatile
    var savedInstrumentsDelayMs = 0L

    /** The api timeout, in milliseconds, that the payment-options settings give. */
    @Volatile
    var apiTimeoutMs = 3000

    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    fun start(): PaymentBackendStandIn {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, JSONObject().put("message", e.toString()))
            }
        }
        server.start()
        System.setProperty(ApiConfig.HOST_PROPERTY, url)
        return this
    }

    fun stop() {
        System.clearProperty(ApiConfig.HOST_PROPERTY)
        server.stop(0)
    }

    fun issueToken(): String = UUID.randomUUID().toString().also { tokens.add(it) }

    fun disablePaymentOptions(merchantId: String) {
        disabledMerchants.add(merchantId)
    }

    fun addUser(mappingId: String, instruments: JSONArray, ocpDetails: JSONObject? = null) {
        users[mappingId] = User(instruments, ocpDetails)
    }

    /** What the wallet app's consent screen records when the user agrees to link. */
    fun recordConsent(mappingId: String) {
        users.getValue(mappingId).consentGiven = true
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val sandbox = path.startsWith("/apis/pg-sandbox")
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString().ifEmpty { "{}" })
        val token = exchange.requestHeaders.getFirst("Authorization")?.substringAfter(' ')
        when {
            path.endsWith("/sdk/events") -> receiveEvents(exchange, body)
            path.endsWith("/payments/v2/sdk/payment-options") -> respond(exchange, 200, JSONObject()
                .put("isEnabled", body.optString("merchantId") !in disabledMerchants)
                .put("apiTimeout", apiTimeoutMs))
            path.endsWith("/pg/v1/pay") -> {
                payV1Verify = exchange.requestHeaders.getFirst("X-VERIFY")
                respond(exchange, 200, payV1(JSONObject(body.getString("request"))))
            }
            token !in tokens -> respond(exchange, 401, JSONObject().put("code", "UNAUTHORIZED").put("message", "unknown token"))
            path.endsWith("/payments/v2/sdk/pay") -> payV2(exchange, body)
            path.endsWith("/payments/v2/sdk/pay-page-context") -> respond(exchange, 200, JSONObject()
                .put("merchantOrderId", body.optString("merchantOrderId"))
                .put("checkoutUrl", "$url/paypage/${body.optString("merchantOrderId")}"))
            path.endsWith("/payments/v2/sdk/saved-instruments") -> savedInstruments(exchange, body, sandbox)
            else -> respond(exchange, 404, JSONObject().put("message", "no such API: $path"))
        }
    }

    private fun receiveEvents(exchange: HttpExchange, body: JSONObject) {
        if (refuseEvents) return respond(exchange, 503, JSONObject().put("message", "events refused"))
        val batch = body.getJSONArray("events")
        for (i in 0 until batch.length()) {
            events.add(batch.getJSONObject(i)
                .put("merchantId", body.opt("merchantId"))
                .put("appId", body.opt("appId"))
                .put("source", body.opt("source")))
        }
        respond(exchange, 200, JSONObject().put("success", true))
    }

    private fun payV2(exchange: HttpExchange, body: JSONObject) {
        val mode = body.getJSONObject("paymentMode")
        val orderId = body.optString("merchantOrderId")
        val answer = JSONObject().put("paymentModeType", body.getString("paymentModeType"))
        when (body.getString("paymentModeType")) {
            "UPI_INTENT" -> answer.put("intentUrl", "upi://pay?tr=${encode(orderId)}&app=${encode(mode.getString("targetApp"))}")
            "PPE_INTENT" -> answer.put("intentUrl", "ppe://pay?orderId=${encode(orderId)}" + when {
                mode.optBoolean("oneClickPay") -> "&oneClickPay=true"
                mode.has("instrumentConstraints") -> "&accountId=" +
                    encode(mode.getJSONArray("instrumentConstraints").getJSONObject(0).getString("encryptedAccountId"))
                else -> ""
            })
            "UPI_COLLECT" -> {}
            "NET_BANKING" -> answer.put("redirectUrl", "$url/netbanking/${encode(mode.getString("bankId"))}?orderId=${encode(orderId)}")
            "PAY_PAGE" -> answer.put("redirectUrl", "$url/paypage/${encode(orderId)}")
            else -> return respond(exchange, 400, JSONObject().put("code", "BAD_REQUEST").put("message", "unknown payment mode"))
        }
        respond(exchange, 200, answer)
    }

    /** The V1 call's request is the merchant's JSON: its "paymentInstrument" decides the answer. */
    private fun payV1(request: JSONObject): JSONObject {
        val instrument = request.optJSONObject("paymentInstrument") ?: JSONObject()
        val transactionId = request.optString("merchantTransactionId")
        val response = JSONObject().put("type", instrument.optString("type"))
        when (instrument.optString("type")) {
            "UPI_INTENT" -> response.put("intentUrl", "upi://pay?tr=${encode(transactionId)}")
            "UPI_COLLECT" -> {}
            "PAY_PAGE" -> response.put("redirectInfo", JSONObject().put("url", "$url/paypage/${encode(transactionId)}"))
            else -> return JSONObject().put("success", false).put("code", "BAD_REQUEST")
        }
        return JSONObject().put("success", true).put("data", JSONObject().put("instrumentResponse", response))
    }

    private fun savedInstruments(exchange: HttpExchange, body: JSONObject, sandbox: Boolean) {
        Thread.sleep(savedInstrumentsDelayMs)
        val mappingId = body.optString("mappingId")
        val user = users[mappingId] ?: return respond(exchange, 404, JSONObject().put("message", "unknown user"))
        if (!user.consentGiven) {
            val scheme = if (sandbox) "ppesim" else "ppe"
            return respond(exchange, 200, JSONObject().put("type", "CONSENT_REQUIRED")
                .put("intentUrl", "$scheme://linkinstruments?mappingId=${encode(mappingId)}"))
        }
        respond(exchange, 200, JSONObject().put("type", "PAYMENT_INSTRUMENTS")
            .put("instrumentList", user.instruments)
            .putOpt("ocpDetails", user.ocpDetails))
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun respond(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
