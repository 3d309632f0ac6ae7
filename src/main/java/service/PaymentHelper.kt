/*
 * Posts the V2 pay calls: callApi sends the pay body and getPayPageContext asks for the page
 * context, and both go through post. post builds the URL from the factory and adds an
 * Authorization header built from the request's token. Both bodies read order fields from
 * ObjectFactory's static store.
 */
package service

import app.bridge.ApiUrlBuilder
import com.valdano.intent.sdk.core.EventSenderProvider
import com.valdano.intent.sdk.core.ObjectFactory
import network.APIHelperV2
import network.ApiManager
import network.ApiManagerProvider
import network.ApiResult
import org.json.JSONObject
import transaction.B2bPgV2Request

/**
 * Makes the V2 pay calls to the payment backend.
 */
class PaymentHelper(val objectFactory: ObjectFactory) {

    val apiManager: ApiManager = objectFactory.get(ApiManagerProvider::class.java)

    /** Posts the pay request for the order that startTransaction stored. */
    suspend fun callApi(request: B2bPgV2Request): ApiResult {
        // paymentMode is itself a JSON string, parsed here so it nests as an object; a malformed
        // one throws JSONException out of callApi.
        val body = JSONObject()
            .put("merchantId", ObjectFactory.get<String>("com.valdano.android.sdk.MerchantId"))
            .put("merchantOrderId", ObjectFactory.get<String>("merchantOrderId"))
            .put("flowId", ObjectFactory.get<String>("flowId"))
            .put("paymentModeType", request.paymentModeType)
            .put("paymentMode", JSONObject(request.paymentMode))
        return post("/payments/v2/sdk/pay", body, request)
    }

    /** The pay page's context payload, or null when the backend gives none. */
    suspend fun getPayPageContext(request: B2bPgV2Request): String? {
        val body = JSONObject().put("merchantOrderId", ObjectFactory.get<String>("merchantOrderId"))
        // Only a result whose success is true yields its response; any other result gives null.
        return post("/payments/v2/sdk/pay-page-context", body, request).takeIf { it.success }?.response
    }

    private suspend fun post(endpoint: String, body: JSONObject, request: B2bPgV2Request): ApiResult {
        val url = ApiUrlBuilder.buildApiUrl(objectFactory, APIHelperV2.getB2bPgApiSubPath(objectFactory), endpoint)
        // The merchant's headers are kept and Authorization is added last, so it replaces any
        // Authorization the merchant passed; the scheme is "O-Bearer" when isPpeSim holds for the
        // factory, otherwise "Bearer".
        val headers = request.headers + ("Authorization" to
                if (EventSenderProvider.isPpeSim(objectFactory)) "O-Bearer ${request.token}" else "Bearer ${request.token}")
        return apiManager.post(url, body.toString(), headers, false)
    }
}
