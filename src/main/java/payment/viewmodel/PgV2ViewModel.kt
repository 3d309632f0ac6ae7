/*
 * Runs the v2 payment call through PaymentHelper on a coroutine and, for pay-page requests,
 * fetches a pay page context at the same time. Results go through the base success and failure
 * handlers, which call parseResponse. That parser reads a flat PaymentModeResponse and attaches
 * the shared payPageContext to redirects, so the context must be filled before onApiCallSuccess
 * runs. The coroutine scope is tied to job, which onCleared cancels.
 */
package payment.viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.valdano.intent.sdk.api.models.transaction.paymentMode.B2bPgPaymentModeType
import com.valdano.intent.sdk.core.ObjectFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import sdk.log.Logger
import sdk.model.JsonModel
import payment.PaymentModeResponse
import sdk.paypage.PayPageContext
import sdk.init.PaymentCallback
import state.B2BApiResponse
import transaction.B2bPgV2Request

class PgV2ViewModel constructor(
    objectFactory: ObjectFactory,
    bundle: Bundle?,
    callback: PaymentCallback?
) : BasePaymentViewModel(objectFactory, bundle, callback) {

    val request: B2bPgV2Request

    val job = Job()
    /**
     * The Main dispatcher is only the default, because startApiCall launches on Dispatchers.IO.
     */
    val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Filled in by startApiCall and read by parseResponse for RedirectAction.
     */
    val payPageContext = PayPageContext()

    init {
        // Construction needs a bundle that holds a B2bPgV2Request under "request"; otherwise the
        // !! throws immediately.
        this.request = bundle?.getParcelable<B2bPgV2Request>("request")!!
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling job stops an in-flight launch together with its async children.
        job.cancel()
    }

    override fun startApiCall() {
        super.startApiCall()

        // Work runs on IO, so the base handlers are called off the main thread and post results
        // with postValue.
        scope.launch(Dispatchers.IO) {
            // The API call and the optional pay page fetch start together, so their latency
            // overlaps.
            val apiCallCoroutine = async { helper.callApi(request) }
            var payPageContextCoroutine: Deferred<String?>? = null
            // paymentModeType is a string, so it is compared with the enum's name.
            if (request.paymentModeType == B2bPgPaymentModeType.PAY_PAGE.name) {
                payPageContextCoroutine = async { helper.getPayPageContext(request) }
            }

            val apiResult = apiCallCoroutine.await()
            // On failure the pay page deferred is not awaited; as a child it still completes
            // before the launch does.
            if (!apiResult.success) {
                Logger.debug("PgV2Vm", "api call failure")
                onApiCallFailure(apiResult.response, apiResult.responseCode)
            } else {
                Logger.debug("PgV2Vm", "api call success")
                if (payPageContextCoroutine == null) {
                    onApiCallSuccess(apiResult.response)
                    return@launch
                }

                val payPageContextPayload = payPageContextCoroutine.await()

                // A null payload leaves payPageContext as it was.
                if (payPageContextPayload != null) {
                    Logger.debug("PgV2Vm", "updating pay page context")
                    payPageContext.payload = payPageContextPayload
                    // flowId comes from the ObjectFactory value "flowId", or is empty when that
                    // value is null.
                    payPageContext.flowId = objectFactory.getValue("flowId") as String? ?: ""
                }

                // This is called only after the context update, so a RedirectAction built during
                // parsing carries the filled payPageContext.
                onApiCallSuccess(apiResult.response)
            }
        }
    }

    public override fun parseResponse(response: String?): B2BApiResponse {
        val responseObj = JsonModel.fromJson(response, objectFactory, PaymentModeResponse::class.java) as PaymentModeResponse?
            ?: return B2BApiResponse.FailureAction(response)

        // The check order matches the other flow: a collect mode, then intentUrl, then
        // redirectUrl, otherwise a failure.
        if (responseObj.get<String>("paymentModeType").equals("UPI_COLLECT", ignoreCase = true)) {
            return B2BApiResponse.UpiCollectAction
        }

        if (!responseObj.get<String>("intentUrl").isNullOrBlank()) {
            return B2BApiResponse.OpenIntentAction(responseObj.get<String>("intentUrl") ?: "", openIntentWithApp ?: "")
        }

        if (!responseObj.get<String>("redirectUrl").isNullOrBlank()) {
            return B2BApiResponse.RedirectAction(responseObj.get<String>("redirectUrl") ?: "", payPageContext)
        }

        return B2BApiResponse.FailureAction(response)
    }

    class PgV2ViewModelFactory (
        val objectFactory: ObjectFactory,
        val bundle: Bundle?,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // A null callback is passed, so instances from this factory report results only
            // through resultLiveData.
            @Suppress("UNCHECKED_CAST")
            return PgV2ViewModel(objectFactory, bundle, null) as T
        }
    }

    companion object {
        var requestCounter = 0
    }
}
