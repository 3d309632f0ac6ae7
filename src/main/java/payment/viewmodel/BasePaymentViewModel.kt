/*
 * Runs one payment API round trip for a screen and publishes its outcome. Subclasses implement
 * startApiCall, calling super first so the "started" event goes out, and parseResponse, and they
 * route network results into onApiCallSuccess or onApiCallFailure. Those handlers build a
 * PendingResult, pass it to the optional PaymentCallback, post it to resultLiveData and then reset
 * isLoading to false. handleCollect publishes a Completed state the same way but leaves isLoading
 * untouched. Each tracking event is sent inside a try/catch, so a tracker exception is logged
 * instead of stopping result delivery.
 */
package payment.viewmodel

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.annotation.CallSuper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valdano.intent.sdk.core.EventSenderProvider
import com.valdano.intent.sdk.core.EventTracker
import com.valdano.intent.sdk.core.ObjectFactory
import sdk.log.Logger
import sdk.model.SdkContext
import sdk.init.PaymentCallback
import service.PaymentHelper
import state.B2BApiResponse
import state.B2BScreenState

abstract class BasePaymentViewModel constructor(
    val objectFactory: ObjectFactory,
    bundle: Bundle?,
    val callback: PaymentCallback? = null
) : ViewModel() {

    val helper: PaymentHelper = objectFactory.get(PaymentHelper::class.java)
    /**
     * Null when there is no bundle or no such key; subclasses pass it into OpenIntentAction,
     * falling back to an empty string.
     */
    val openIntentWithApp: String? = bundle?.getString("openIntentWithApp")
    /**
     * The safe cast gives null when the parcelable is missing or is not an SdkContext.
     */
    val sdkContext: SdkContext? = bundle?.getParcelable("sdk_context") as? SdkContext

    /**
     * Holds the raw body of the latest successful call. It is stored before parsing, so it is
     * still kept if parseResponse throws.
     */
    var responseData: String? = null

    val resultLiveData = MutableLiveData<B2BScreenState>()
    val isLoading = MutableLiveData(false)

    @CallSuper
    open fun startApiCall() {
        try {
            val eventTracker = EventSenderProvider.getObjectFactory().get(EventTracker::class.java)
            eventTracker.sendEvent(eventTracker.createEvent("B2B_PG_API_CALL_STARTED"))
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event", e)
        }
    }

    abstract fun parseResponse(response: String?): B2BApiResponse

    fun onApiCallSuccess(response: String?) {
        responseData = response

        try {
            val eventTracker = EventSenderProvider.getObjectFactory().get(EventTracker::class.java)
            eventTracker.sendEvent(eventTracker.createEvent("B2B_PG_API_CALL_SUCCESS"))
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event", e)
        }
        // Success only means the transport worked; parseResponse may still produce a FailureAction
        // inside the PendingResult.
        val result = B2BScreenState.PendingResult(parseResponse(response))
        callback?.onCallbackCompleted(result)
        resultLiveData.postValue(result)
        isLoading.postValue(false)
    }

    fun onApiCallFailure(error: String?, responseCode: Int) {
        // Checking connectivity here lets a dropped connection replace whatever error text came
        // from the request.
        val connectivityManager = helper.objectFactory.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        val errorMessage: String
        // With no active network, or one that is neither connected nor connecting, the message is
        // always "Network unavailable." and any server error is discarded.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting) {
            errorMessage = "Network unavailable."
        } else {
            // Example: error = null and responseCode = 502 gives "Something went wrong: 502".
            errorMessage = error ?: "Something went wrong: $responseCode"
        }

        val params = mapOf("responseCode" to "$responseCode", "error" to errorMessage)
        try {
            val eventTracker = EventSenderProvider.getObjectFactory().get(EventTracker::class.java)
            val event = eventTracker.createEvent("B2B_PG_API_CALL_FAILED")
            for ((key, value) in params) {
                event.putParam(key, value)
            }
            eventTracker.sendEvent(event)
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event", e)
        }
        // Failures are wrapped as an HttpErrorAction with the same message and code that were sent
        // in the event.
        val result = B2BScreenState.PendingResult(B2BApiResponse.HttpErrorAction(errorMessage, responseCode))
        callback?.onCallbackCompleted(result)
        resultLiveData.postValue(result)
        isLoading.postValue(false)
    }

    // handleCollect is same for both flows
    fun handleCollect() {
        try {
            val eventTracker = EventSenderProvider.getObjectFactory().get(EventTracker::class.java)
            eventTracker.sendEvent(eventTracker.createEvent("B2B_PG_HANDLE_COLLECT"))
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event", e)
        }
        // postValue, as PhonePeUserAccount calls this from Dispatchers.IO. isLoading is not reset here.
        val result = B2BScreenState.Completed("OK", false, null)
        callback?.onCallbackCompleted(result)
        resultLiveData.postValue(result)
    }

    companion object {
        @JvmStatic
        fun sendOpenAppFailedEvent(intentUri: String?, targetPackageName: String?, failureReason: String) {
            val params = mapOf(
                "intentUri" to intentUri,
                "targetPackageName" to targetPackageName,
                "failureReason" to failureReason
            )
            try {
                val eventTracker = EventSenderProvider.getObjectFactory().get(EventTracker::class.java)
                val event = eventTracker.createEvent("B2B_PG_OPEN_APP_FOR_INTENT_FAILED")
                for ((key, value) in params) {
                    event.putParam(key, value)
                }
                eventTracker.sendEvent(event)
            } catch (e: Exception) {
                Logger.error("EventDebug", "error in send event", e)
            }
        }
    }
}
