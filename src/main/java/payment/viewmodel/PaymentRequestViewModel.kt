/*
 * Sends a pay request built from an SdkConfig parcelable and turns the JSON reply into a next-step
 * action. startApiCall assembles the URL, JSON body and headers, then hands them to the api
 * manager with this object as the ResponseListener. onSuccess and onFailure forward into the base
 * class, which calls parseResponse and publishes the result. The nested factory lets
 * ViewModelProvider build an instance from an ObjectFactory and a Bundle.
 */
package payment.viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import api.ApiResponse
import api.RequestBuilder
import app.bridge.ApiUrlBuilder
import com.valdano.intent.sdk.core.ObjectFactory
import sdk.model.JsonModel
import sdk.model.JsonModel.Companion.extract
import network.ResponseListener
import org.json.JSONObject
import sdk.paypage.PayPageContext
import sdk.init.SdkConfig
import state.B2BApiResponse

class PaymentRequestViewModel (objectFactory: ObjectFactory, bundle: Bundle?): BasePaymentViewModel(objectFactory, bundle),
    ResponseListener {

    /**
     * Null if the bundle or the key is missing; startApiCall needs it non-null, and the !! there
     * throws otherwise.
     */
    val request: SdkConfig? = bundle?.getParcelable("request") as? SdkConfig

    override fun startApiCall() {
        super.startApiCall()

        // When apiUrl is null the path "/pg/v1/pay" is used and is combined with "/apis/hermes" by
        // ApiUrlBuilder.
        val apiPath: String = request!!.apiUrl ?: "/pg/v1/pay"
        val url = ApiUrlBuilder.buildApiUrl(helper.objectFactory, "/apis/hermes", apiPath)
        val requestBuilder = helper.objectFactory.get(RequestBuilder::class.java)
        // The "request" and "sdkContext" body keys are added only when their values exist.
        request.data?.let { requestBuilder.put("request", it) }
        if (sdkContext != null) {
            requestBuilder.put("sdkContext", sdkContext.json)
        }
        
        val body = requestBuilder.toJson()
        
        // toMutableMap makes a new map, so adding X-REDIRECT-URL does not change request.headers.
        val headers = request.headers.toMutableMap<String, String?>()
        request.redirectUrl?.let { headers.put("X-REDIRECT-URL", it) }
        helper.apiManager.sendRequest(url, headers, body, this)
    }

    override fun onSuccess(response: String?) {
        onApiCallSuccess(response)
    }

    override fun onFailure(error: String?, responseCode: Int) {
        onApiCallFailure(error, responseCode)
    }

    /**
     * Checks run in order and the first match wins: success false, then a collect type, then
     * intent URL, then redirect URL, and otherwise a failure. Example: success true with type
     * "upi_collect" and an intentUrl yields UpiCollectAction, because the type is compared
     * case-insensitively and is checked first.
     */
    public override fun parseResponse(response: String?): B2BApiResponse {
        val apiResponse = JsonModel.fromJson(response, objectFactory, ApiResponse::class.java) as ApiResponse?
            ?: return B2BApiResponse.FailureAction(response)

        if (apiResponse.get<Boolean?>("success") == false) {
            return B2BApiResponse.FailureAction(response)
        }

        if (apiResponse.get<JSONObject>("data").extract<JSONObject>("instrumentResponse").extract<String>("type").equals("UPI_COLLECT", ignoreCase = true)) {
            return B2BApiResponse.UpiCollectAction
        }

        if (!apiResponse.get<JSONObject>("data").extract<JSONObject>("instrumentResponse").extract<String>("intentUrl").isNullOrBlank()) {
            return B2BApiResponse.OpenIntentAction(apiResponse.get<JSONObject>("data").extract<JSONObject>("instrumentResponse").extract<String>("intentUrl") ?: "", openIntentWithApp ?: "")
        }

        if (!apiResponse.get<JSONObject>("data").extract<JSONObject>("instrumentResponse").extract<JSONObject>("redirectInfo").extract<String>("url").isNullOrBlank()) {
            // A new PayPageContext is attached here, unlike the v2 flow, which reuses a filled
            // one.
            return B2BApiResponse.RedirectAction(apiResponse.get<JSONObject>("data").extract<JSONObject>("instrumentResponse").extract<JSONObject>("redirectInfo").extract<String>("url") ?: "", PayPageContext())
        }

        return B2BApiResponse.FailureAction(response)
    }

    class PaymentRequestViewModelFactory (
        val objectFactory: ObjectFactory,
        val bundle: Bundle?,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored, so this always returns a PaymentRequestViewModel cast to T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return PaymentRequestViewModel(objectFactory, bundle) as T
        }
    }
}
