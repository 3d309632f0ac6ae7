/*
 * Connects a host activity to the PhonePe app so it can read a user's saved payment instruments,
 * ask for consent to link them, and start a payment. getUserInstruments runs the pre-checks, gets
 * a mapping id from the app, and calls the saved-instruments API on a lifecycle coroutine. It
 * answers either with instruments or with a request to show a link button. linkPhonePe then
 * launches the consent intent, and onActivityResult fetches the instruments again after consent.
 * startTransaction hands a payment request to PgV2ViewModel, which reports back through
 * onCallbackCompleted. Each result reaches the merchant's PhonePeUserAccountProvider, and most
 * results also record an analytics event.
 */
package com.valdano.intent.sdk.api.ppeInstruments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import appcomm.OcpModels.OcpCheckRequest
import appcomm.OcpModels.OcpEligibilityChecker
import sdk.init.PaymentCallback
import bootstrap.PhonePeException
import sdk.init.PhonePeSdk
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.api.models.transaction.TransactionRequest
import com.valdano.intent.sdk.api.models.transaction.paymentMode.PpeIntentPaymentMode
import com.valdano.intent.sdk.api.models.transaction.paymentMode.UpiIntentPaymentMode
import com.valdano.intent.sdk.api.ppeInstruments.contract.ErrorResponse
import com.valdano.intent.sdk.api.ppeInstruments.contract.PhonePeUserAccountProvider
import com.valdano.intent.sdk.api.ppeInstruments.contract.SuccessResponse
import com.valdano.intent.sdk.api.ppeInstruments.helpers.PhonePeInstrumentHelper
import com.valdano.intent.sdk.api.ppeInstruments.models.Instrument
import com.valdano.intent.sdk.api.ppeInstruments.models.InstrumentsResultCode
import com.valdano.intent.sdk.api.ppeInstruments.models.LinkButtonHideReason
import app.bridge.ApiUrlBuilder
import app.bridge.MerchantCallbackName
import app.bridge.PackageResolver
import app.bridge.PaymentModeDetails
import app.bridge.SdkApiEventLogger
import app.bridge.SdkApiName
import com.valdano.intent.sdk.core.ContinuationCallback
import com.valdano.intent.sdk.core.EventSenderProvider
import com.valdano.intent.sdk.core.EventTracker
import com.valdano.intent.sdk.core.ObjectFactory
import instruments.NetworkInstrument
import instruments.ResponseType
import instruments.SavedInstrumentsRequest
import instruments.SavedInstrumentsResponse
import intents.B2bPgV2Impl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import sdk.log.Logger
import sdk.model.JsonModel
import models.MappingIdModel
import models.PaymentOptionsConfig
import sdk.model.SdkContext
import network.APIHelperV2
import network.ApiManager
import network.ApiManagerProvider
import network.ApiResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import transaction.B2bPgV2Request as B2BPgV2Request
import state.B2BApiResponse
import state.B2BScreenState
import ui.B2BPgActivity
import payment.viewmodel.PgV2ViewModel
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.suspendCoroutine

/**
 * Holds the state of one linking flow: token, consent URL and launch flag. It must be built while
 * the activity can still register for activity results. AndroidX requires that registration to
 * happen before the activity reaches STARTED, so construct this object early, for example in
 * onCreate.
 */
class PhonePeUserAccount(
    private val callback: PhonePeUserAccountProvider,
    private val activity: WeakReference<AppCompatActivity>,
    private val merchantId: String,
    private val phonePeEnvironment: PhonePeEnvironment = PhonePeEnvironment.RELEASE
) : PaymentCallback {

    /**
     * Set by getUserInstruments or onRestoreInstanceState. Pre-checks, URL validation, linkPhonePe
     * and the API call all read it, so getUserInstruments must run first.
     */
    private lateinit var objectFactory: ObjectFactory
    /**
     * True from the consent intent launch until onActivityResult runs. It is saved and restored
     * with instance state so a second launch is refused while a result is still pending.
     */
    private val isIntentLaunched = AtomicBoolean(false)
    /**
     * Created only in startTransaction. The UPI collect branch of the B2B response handler depends
     * on it.
     */
    private lateinit var pgV2ViewModel: PgV2ViewModel
    private var token = ""
    /**
     * Consent deep link taken from a CONSENT_REQUIRED response. linkPhonePe later launches it, and
     * it stays empty until such a response arrives.
     */
    private var intentUrl = ""
    /**
     * Stays null if the activity was already gone at construction, and then linkPhonePe's launch
     * does nothing.
     */
    private var resultLauncher: ActivityResultLauncher<Intent>? = null

    init {
        // The callback passes this instance explicitly, and onActivityResult acts only on that
        // account.
        resultLauncher  = activity.get()?.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onActivityResult(this@PhonePeUserAccount, result)
        }
        // PhonePeSdk.init is skipped when the activity reference is already cleared.
        // getUserInstruments then reports SDK_INIT_NOT_CALLED if no app context was ever set.
        activity.get()?.applicationContext?.let { appContext ->
            PhonePeSdk.init(appContext, merchantId, phonePeEnvironment)
        }
        SdkApiEventLogger.logPhonePeUserAccountInit()
    }


    /**
     * Maps the payment view model's API outcome to the merchant callback. Intent and redirect
     * actions return onSuccess: the intent action passes a URL plus an app package, and the
     * redirect passes a URL with no package. Collect is handed back to the view model and produces
     * no callback here. Only the two failure kinds reach the shared error path below, with an
     * operation code and the server message.
     */
    private fun handleApiResponse(apiResponse: B2BApiResponse) {
        var operation = ""
        var errorMessage : String? = null
        when (apiResponse) {
            is B2BApiResponse.OpenIntentAction -> {

                Logger.debug(TAG , "INTENTURL = ${apiResponse.intentUrl}")
                val successResponse = SuccessResponse(
                    apiResponse.intentUrl,
                    apiResponse.appPackage
                )
                callback.onSuccess(successResponse)
                return

            }

            B2BApiResponse.UpiCollectAction -> {
                pgV2ViewModel.handleCollect()
                return
            }

            is B2BApiResponse.RedirectAction -> {
                val redirectResponse = SuccessResponse(
                    apiResponse.url,
                    null
                )
                callback.onSuccess(redirectResponse)
                return
            }

            is B2BApiResponse.FailureAction -> {
                operation = "ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE"
                errorMessage = apiResponse.message
            }

            is B2BApiResponse.HttpErrorAction -> {
                operation = "ERROR_B2B_API_RETURNED_ERROR"
                errorMessage = apiResponse.message
            }
        }

        sendErrorResultBack(operation, errorMessage)
    }

    /**
     * Reports only explicit cancellation as a RESULT_CANCELED error carrying the result string. A
     * null or false cancelled flag sends nothing to the merchant.
     */
    private fun handleScreenResult(
        result: String?,
        cancelled: Boolean?,
        intentExtraBundle: Bundle?
    ) {
        Logger.debug(TAG ,"exiting, was cancelled = $cancelled, key_txn_result = $result")

        cancelled?.let {
            if (it) {
                val errorResponse = ErrorResponse(
                    "RESULT_CANCELED",
                    result
                )
                callback.onError(errorResponse)
            }
        }


    }

    private fun sendErrorResultBack(operation: String, errorMessage: String? = null) {
        val errorResponse = ErrorResponse(
            operation,
            errorMessage
        )

        callback.onError(errorResponse)
    }

    /**
     * Returns the first failing condition in a fixed order: token, app installed, feature flag,
     * network, activity, link handler. Null means every check passed. The feature flag defaults to
     * enabled when the preference is absent. For example, an empty token yields INVALID_TOKEN even
     * when there is no network.
     */
    private fun doPreChecks(): InstrumentsResultCode? {
        // The link scheme differs between the simulator and the real app. The last check resolves
        // this URI to detect an installed app too old to handle linking.
        val uri = if (EventSenderProvider.isPpeSim(objectFactory)) "ppesim://linkinstruments" else "ppe://linkinstruments"

        if (token.isEmpty()) {
            return InstrumentsResultCode.INVALID_TOKEN
        }
        if (!PackageResolver.isAppInstalled(
                ObjectFactory.appContext,
                PackageResolver.getPhonePePackageName(objectFactory)
          )
        ) {
            return InstrumentsResultCode.APP_NOT_INSTALLED
        }

        if (!objectFactory.get(PaymentOptionsConfig::class.java)
                .preferenceStore
                .sharedPreferences()
                .getBoolean("payment_options_is_enabled", true)
        ) {
            return InstrumentsResultCode.FEATURE_NOT_ENABLED
        }

        // Needs ObjectFactory.appContext to be non-null, which getUserInstruments checks before
        // calling here. A network that is only connecting still counts as connected.
        val cm =
            ObjectFactory.appContext!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        val isConnected = activeNetwork?.isConnectedOrConnecting ?: false
        if (!isConnected) {
            return InstrumentsResultCode.NETWORK_UNAVAILABLE
        }

        if (activity.get() == null) {
            return InstrumentsResultCode.ACTIVITY_WEAK_REF_DESTROYED
        }


        val intentHandlers = PackageResolver.getIntentHandlers(objectFactory, getLinkInstrumentIntent(uri))
        // An installed app with no handler for the link intent is reported as OLD_APP, not
        // APP_NOT_INSTALLED.
        return if (intentHandlers.isNullOrEmpty()) {
            InstrumentsResultCode.OLD_APP
        } else
            null

    }

    /**
     * Pins the intent to the PhonePe package, so only that app can resolve or receive it.
     */
    private fun getLinkInstrumentIntent(uri: String): Intent {
        val packageName = PackageResolver.getPhonePePackageName(objectFactory)
        val uriParse: Uri = Uri.parse(uri)
        return Intent().apply {
            data = uriParse
            setPackage(packageName)
        }
    }

    private fun isConsentUrlInvalid(intentUrl: String): Boolean {

        if (intentUrl.isEmpty()) return true

        if (EventSenderProvider.isPpeSim(objectFactory) || intentUrl.startsWith("ppe://linkinstruments")) {

            if (EventSenderProvider.isPpeSim(objectFactory) && !intentUrl.startsWith("ppesim://linkinstruments")) return true

        } else return true


        return false

    }

    // Records an analytics event; failures are only logged.
    private fun sendEvent(eventName: String, params: Map<String, Any?>? = null) {
        try {
            val eventTracker = EventSenderProvider.getObjectFactory().get(EventTracker::class.java)
            val event = eventTracker.createEvent(eventName)
            params?.forEach { (key, value) ->
                event.putParam(key, value)
            }
            eventTracker.sendEvent(event)
        } catch (e: Exception) {
            Logger.error("EventDebug", "error in send event", e)
        }
    }

    // Records that a merchant callback was sent, with any extra params.
    private fun sendMerchantCallbackEvent(
        merchantCallbackName: MerchantCallbackName,
        params: Map<String, String>? = null
    ) {
        // The callback name is placed first, so an extra param with the key "merchantCallbackName"
        // would overwrite it.
        val eventParams = mutableMapOf<String, Any?>("merchantCallbackName" to merchantCallbackName.name)
        if (!params.isNullOrEmpty()) {
            eventParams.putAll(params)
        }
        sendEvent("SDK_MERCHANT_CALLBACK_SENT", eventParams)
    }


    /**
     * Logs summary counts, then posts the merchant callback on the UI thread. The callback is
     * dropped if the activity has been collected, but the event is still recorded. For example,
     * three instruments with two available and an unavailable ONE_CLICK_PAY give the counts "3"
     * and "2" and ocpEnabledStr "false".
     */
    private fun sendInstrumentsReadyCallback(
        resultCode: InstrumentsResultCode,
        instruments: List<Instrument>? = null,
        additionalInfo: String? = null,
        appCommRequiredForOCP: Boolean? = null
    ) {
        Logger.debug(
            TAG,
            "sending instruments ready callback with code = $resultCode, instrumentsSize = ${instruments?.size}, additionalInfo = $additionalInfo"
        )
        var enabledInstrumentsSize = 0
        var isOcpAvailable = false
        instruments?.forEach {
            if (it.isAvailable) {
                enabledInstrumentsSize += 1
            }
            // If several ONE_CLICK_PAY entries exist, the last one decides the flag.
            if (it.type == "ONE_CLICK_PAY") {
                isOcpAvailable = it.isAvailable
            }
        }
        val params = mapOf(
            "resultCodeStr" to resultCode.name,
            "instrumentsSizeStr" to (instruments?.size ?: 0).toString(),
            "enabledInstrumentsSizeStr" to "$enabledInstrumentsSize",
            "additionalInfo" to additionalInfo.orEmpty(),
            "ocpEnabledStr" to "$isOcpAvailable",
            "appCommRequiredForOCP" to "${appCommRequiredForOCP ?: false}",
        )
        sendMerchantCallbackEvent(MerchantCallbackName.ON_INSTRUMENTS_READY, params)

        activity.get()?.runOnUiThread {
            callback.onInstrumentsReady(resultCode, instruments, additionalInfo)
        }
    }

    /**
     * Records the hide reason, then tells the merchant on the UI thread. Like the instruments
     * callback, it is dropped silently if the activity is gone.
     */
    private fun sendHideLinkButtonCallback(
        hideReason: LinkButtonHideReason
    ) {
        Logger.debug(
            TAG, "sending hide link button callback with hide reason = ${hideReason.name}"
        )
        val params = mapOf(
            "hideReason" to hideReason.name
        )
        sendMerchantCallbackEvent(MerchantCallbackName.HIDE_LINK_BUTTON, params)

        activity.get()?.runOnUiThread {
            callback.hideLinkButton(hideReason)
        }

    }

    /**
     * True only when all of these hold: the app is not the simulator, the response asks for a
     * positive amount check, it carries a non-blank subEntityId, and the list has a one-click
     * instrument. For example, amountToCheck 100, subEntityId "s1", an OCP entry present and no
     * simulator give true; amountToCheck 0 gives false.
     */
    private fun isAppCommRequiredForOCP(
        apiResponse: SavedInstrumentsResponse,
        merchantInstruments: List<Instrument>
    ): Boolean {
        return !EventSenderProvider.isPpeSim(objectFactory) &&
                ((apiResponse.ocpDetails().get("amountToCheck") as Int?) ?: 0) > 0 &&
                !(apiResponse.ocpDetails().get("subEntityId") as String?).isNullOrBlank() &&
                PhonePeInstrumentHelper.isOneClickInstrumentPresent(merchantInstruments)
    }

    /**
     * Fields are cast directly. A missing or null type, title, logoUrl or priority throws and ends
     * the coroutine before any instruments callback. A fractional priority is truncated, so 2.7
     * becomes 2.
     */
    private fun convertToMerchantInstruments(networkInstruments: List<NetworkInstrument>): MutableList<Instrument> {
        return networkInstruments.map {
            Instrument(
                it.get("type") as String, it.get("title") as String, it.get("subTitle") as String?,
                it.get("logoUrl") as String, it.get("accountId") as String?, it.isAvailable(),
                (it.get("priority") as Number).toInt()
            )
        }.toMutableList()
    }

    /**
     * Can only switch ONE_CLICK_PAY to available and never marks it unavailable. When
     * isOcpPossible is false the input list is returned as it is.
     */
    private fun getUpdatedInstruments(
        isOcpPossible: Boolean,
        instruments: List<Instrument>
    ): List<Instrument> {
        var outputInstruments = instruments
        if (isOcpPossible) {
            outputInstruments = instruments.map {
                if (it.type == "ONE_CLICK_PAY") {
                    Logger.debug(TAG, "update OCP instrument")
                    it.updateAvailability(true)
                } else {
                    it
                }
            }
        }
        return outputInstruments
    }

    /**
     * Returns null when the POST does not finish within the configured timeout, which defaults to
     * 3000 ms. The caller treats null as API_TIME_OUT. The flowId falls back to an empty string
     * when none is stored.
     */
    private suspend fun startGetInstrumentsApiCall(mappingId: String): ApiResult? {
        val timeOut = objectFactory.get(PaymentOptionsConfig::class.java).preferenceStore.sharedPreferences().getInt("payment_options_api_timeout", 3000)
        return withTimeoutOrNull(timeOut.toLong()) {
            val payLoad = objectFactory.get(SavedInstrumentsRequest::class.java)

            payLoad.put("mappingId", mappingId)
            payLoad.put("flowId", ObjectFactory.getValue("flowId") as String? ?: "")

            val sdkContext = objectFactory.get(SdkContext::class.java)
            payLoad.put("sdkContext", sdkContext.json)

            Logger.debug("APIHelperV2", "starting get instruments api call")
            val subPackage = APIHelperV2.getB2bPgApiSubPath(objectFactory)
            val path = ApiUrlBuilder.buildApiUrl(objectFactory, subPackage, "/payments/v2/sdk/saved-instruments")

            // The simulator expects the "O-Bearer" prefix; the real backend expects standard
            // "Bearer".
            val headers =
                mutableMapOf("Authorization" to
                        if (EventSenderProvider.isPpeSim(objectFactory)) {
                            "O-Bearer ${token}"
                        } else {
                            "Bearer $token"
                        }
                )

            val apiManager: ApiManager = objectFactory.get(ApiManagerProvider::class.java)

            apiManager.post(
                path,
                payLoad.toJson(),
                headers,
                false
            )
        }

    }

    /**
     * Suspends until the app answers through ContinuationCallback, turning its callback into a
     * return value. The simulator skips app communication and uses the stored simulator mapping
     * id. A null or blank result is reported by the caller as APP_COMM_FAILED.
     */
    private suspend fun getUserMappingId(): String? {
        return if (EventSenderProvider.isPpeSim(objectFactory)) {
            ObjectFactory.ppeSimMappingId
        } else {
            val response: String = suspendCoroutine { continuation ->
                EventSenderProvider.communicateWithApp(
                    objectFactory,
                    OcpCheckRequest(objectFactory),
                    ContinuationCallback(continuation)
                )
            }
            JsonModel.fromJson(response, objectFactory, MappingIdModel::class.java).get("mappingId") as String?
        }
    }

    /**
     * Returns the status string recorded in the SAVED_INSTRUMENTS_API_CALL_RESULT event. Every
     * branch sends its own merchant callback first.
     */
    private suspend fun handleApiResponse(
        response: SavedInstrumentsResponse,
        apiResponse: ApiResult
    ): String {
        val type = (response.get("type") as String?).orEmpty()

        // A missing or unrecognised type, including the empty string from orEmpty, falls back to
        // UNKNOWN instead of throwing.
        val responseType = try {
            ResponseType.valueOf(type)
        } catch (e: IllegalArgumentException) {
            ResponseType.UNKNOWN
        }

        when (responseType) {
            ResponseType.PAYMENT_INSTRUMENTS -> {
                handleResponsePaymentInstruments(response)
            }

            ResponseType.CONSENT_REQUIRED -> {
                handleResponseConsentRequired(response, apiResponse)
                return "SUCCESS"
            }

            ResponseType.UNKNOWN -> {
                Logger.debug(TAG, "unexpected type in response")
                sendInstrumentsReadyCallback(
                    InstrumentsResultCode.INVALID_API_RESPONSE, null,
                    "${apiResponse.responseCode}, ${apiResponse.response}"
                )
                return "FAILED"
            }
        }
        return "SUCCESS"
    }

    /**
     * Parses instrumentList once and caches it on the response, so a later call on the same
     * response reuses it. Array entries that cannot be read or are not JSON objects are skipped,
     * so [obj, 5, obj] yields two instruments.
     */
    private suspend fun handleResponsePaymentInstruments(response: SavedInstrumentsResponse) {
        Logger.debug(TAG, "saved instr type")

        val networkInstruments = if (response.cachedInstruments == null) {
            val result = ArrayList<NetworkInstrument>()
            val jsonArray = response.get("instrumentList") as JSONArray?
            if (jsonArray != null && jsonArray.length() > 0) {
                for (i: Int in 0 until jsonArray.length()) {
                    val objectForKey = try {
                        jsonArray[i]
                    } catch (e: JSONException) {
                        Logger.error(
                            "AbstractJson",
                            String.format("JSONException with msg = {%s} for the key {%s}", e.message, i)
                        )
                        null
                    }
                    val jsonObject = objectForKey as? JSONObject
                    if (jsonObject != null) {
                        result.add(
                            JsonModel.fromJson(
                                jsonObject.toString(),
                                response.objectFactory,
                                NetworkInstrument::class.java
                            )
                        )
                    }
                }
            }
            response.cachedInstruments = result
            result
        } else {
            response.cachedInstruments!!
        }

        val merchantInstruments = convertToMerchantInstruments(networkInstruments)


        if (!isAppCommRequiredForOCP(response, merchantInstruments)) {
            Logger.debug(TAG, "app comm not required")
            sendInstrumentsReadyCallback(InstrumentsResultCode.SUCCESS, merchantInstruments, null, false)
        } else {
            checkWithAppAndUpdateInstruments(response, merchantInstruments)
        }
        // Sent after the instruments callback in both branches, since a saved-instruments response
        // means consent already exists.
        sendHideLinkButtonCallback(LinkButtonHideReason.CONSENT_GRANTED)

    }

    /**
     * Suspends on a second app round trip to check one-click eligibility for the given sub-entity
     * and amount. The missing fields default to "" and 0. Instruments are always reported with
     * SUCCESS here, and the OCP entry is enabled only when the app confirms.
     */
    private suspend fun checkWithAppAndUpdateInstruments(
        response: SavedInstrumentsResponse,
        merchantInstruments: List<Instrument>
    ) {
        Logger.debug(TAG, "app comm required")
        val subEntityId = (response.ocpDetails().get("subEntityId") as String?) ?: ""
        val amountToCheck = (response.ocpDetails().get("amountToCheck") as Int?) ?: 0

        val ocpCheckRequest = OcpEligibilityChecker(objectFactory, subEntityId, amountToCheck)
        val ocpCheckResponse: String = suspendCoroutine { continuation ->
            EventSenderProvider.communicateWithApp(
                objectFactory,
                ocpCheckRequest,
                ContinuationCallback(continuation)
            )
        }

        val isOcpPayPossible = OcpEligibilityChecker.isOcpPayPossible(ocpCheckResponse)

        Logger.debug(TAG, "isOcpPayPossible = $isOcpPayPossible")
        sendInstrumentsReadyCallback(
            InstrumentsResultCode.SUCCESS,
            getUpdatedInstruments(isOcpPayPossible, merchantInstruments),
            null,
            true
        )
    }

    /**
     * Stores the consent URL before validating it, so linkPhonePe sees the same value. An invalid
     * URL is reported as INVALID_API_RESPONSE with the raw response body. A valid one asks the
     * merchant to show the link button.
     */
    private fun handleResponseConsentRequired(
        response: SavedInstrumentsResponse,
        apiResponse: ApiResult
    ) {
        Logger.debug(TAG, "consent not granted type")
        intentUrl = (response.get("intentUrl") as String?).orEmpty()
        if (isConsentUrlInvalid(intentUrl)) {
            Logger.debug(TAG, "invalid consent url")
            sendInstrumentsReadyCallback(
                InstrumentsResultCode.INVALID_API_RESPONSE,
                null,
                apiResponse.response
            )
            return
        }

        Logger.debug(
            TAG,
            "all good in getUserInstruments(consent not given), giving callback to show link button"
        )
        sendMerchantCallbackEvent(MerchantCallbackName.SHOW_LINK_BUTTON)
        activity.get()?.runOnUiThread {
            callback.showLinkButton()
        }

    }

    /**
     * Entry point for reading saved instruments, and the point where objectFactory and token are
     * set for the later calls. Every outcome reaches the merchant through onInstrumentsReady, or
     * through showLinkButton/hideLinkButton. The network work runs on Dispatchers.IO inside the
     * activity's lifecycle scope, so it is cancelled when the activity is destroyed. Nothing
     * starts if the activity has already been collected after the pre-checks.
     */
    @Throws(PhonePeException::class)
    fun getUserInstruments(token: String) {
        if (ObjectFactory.appContext == null) {
            sendInstrumentsReadyCallback(InstrumentsResultCode.SDK_INIT_NOT_CALLED, null)
            return
        }
        objectFactory = EventSenderProvider.getObjectFactory()
        this.token = token
        // The token is also stored globally under KEY_PRIMER_TOKEN for other SDK components.
        ObjectFactory.put("KEY_PRIMER_TOKEN", token)
        Logger.debug(TAG, "getUserInstruments called")

        SdkApiEventLogger.logSdkApiCall(SdkApiName.SDK_GET_SAVED_INSTRUMENTS, null)

        val preCheckResult = doPreChecks()
        if (preCheckResult != null) {
            Logger.debug(TAG, "pre-checks failed with $preCheckResult")
            sendInstrumentsReadyCallback(preCheckResult, null)
            return
        }
        Logger.debug(TAG, "pre-checks passed")

        activity.get()?.let {
            it.lifecycleScope.launch(Dispatchers.IO) {
                val mappingId = getUserMappingId()
                if (mappingId.isNullOrBlank()) {
                    sendInstrumentsReadyCallback(InstrumentsResultCode.APP_COMM_FAILED, null)
                    return@launch
                }

                sendEvent("SAVED_INSTRUMENTS_API_CALL_STARTED")
                val apiResponse = startGetInstrumentsApiCall(mappingId)

                val apiCallResult = if (apiResponse == null) {
                    Logger.debug(TAG, "api timeout")
                    sendInstrumentsReadyCallback(InstrumentsResultCode.API_TIME_OUT, null)
                    "FAILED"
                } else {
                    Logger.debug(TAG, "reading response")

                    val response =
                        JsonModel.fromJson(apiResponse.response, EventSenderProvider.getObjectFactory(), SavedInstrumentsResponse::class.java)
                    handleApiResponse(response, apiResponse)
                }
                // Recorded after the merchant callback, with "FAILED" for a timeout or unknown
                // response type and "SUCCESS" otherwise.
                sendEvent("SAVED_INSTRUMENTS_API_CALL_RESULT", mapOf("status" to apiCallResult))
            }
        }

    }

    /**
     * Launches the consent deep link saved by the last CONSENT_REQUIRED response. An invalid URL
     * or a missing handler hides the link button. A launch while one is still pending is reported
     * as DUPLICATE_INTENT_LAUNCH. It reads objectFactory, so getUserInstruments, or a state
     * restore, must have run earlier.
     */
    @Throws(PhonePeException::class)
    fun linkPhonePe() {

        Logger.debug(TAG, "link ppe account called with ${intentUrl} uri")
        val params = mapOf(
            "intentUri" to intentUrl,
        )
        SdkApiEventLogger.logSdkApiCall(SdkApiName.LINK_SAVED_INSTRUMENTS_STARTED, params)

        if (isConsentUrlInvalid(intentUrl)) {
            sendHideLinkButtonCallback(LinkButtonHideReason.INVALID_CONSENT_URL)
            return
        }
        val linkInstrumentIntent = getLinkInstrumentIntent(intentUrl)
        val resolvePackagesList = PackageResolver.getIntentHandlers(objectFactory, linkInstrumentIntent)
        if (resolvePackagesList.isNullOrEmpty()) {
            sendHideLinkButtonCallback(LinkButtonHideReason.PPE_APP_NOT_FOUND_TO_HANDLE_INTENT)
            return
        }

        Logger.debug(TAG, "all good in link method")
        if (isIntentLaunched.get()) {
            sendInstrumentsReadyCallback(
                InstrumentsResultCode.DUPLICATE_INTENT_LAUNCH,
                null,
                intentUrl
            )
            return
        }
        // Set before the launch; only onActivityResult clears it, including after a restore from
        // saved state.
        isIntentLaunched.set(true)
        Logger.debug(TAG, "launching intent to take consent")

        val intentParams = mapOf(
            "intentUri" to intentUrl,
            "intentHost" to (linkInstrumentIntent.data?.host ?: ""),
            "intentSchema" to (linkInstrumentIntent.data?.scheme ?: ""),
        )
        sendEvent("PHONEPE_APP_LAUNCHED", params = intentParams + mapOf("isResultLauncherNull" to (resultLauncher == null).toString()))
        resultLauncher?.launch(linkInstrumentIntent)
    }

    /**
     * Clears the launch flag first so linking can be retried. RESULT_OK with Status "SUCCESS"
     * reports consent and fetches the instruments again with the saved token. RESULT_OK with any
     * other status hides the link button as CONSENT_LIMIT_BREACHED. Any other result code, such as
     * the user backing out, reports consent not given.
     */
    private fun onActivityResult(account: PhonePeUserAccount, result: ActivityResult) {
        account.isIntentLaunched.set(false)
        Logger.debug(TAG, "got result from ppe app")
        val resultCode = result.resultCode
        val paymentResult = result.data?.extras?.run { getString("Status") } ?: ""
        val eventParams = mapOf(
            "resultCodeStr" to resultCode.toString(),
            "resultData" to paymentResult
        )
        sendEvent("PHONEPE_APP_RETURNED_RESULT", eventParams)
        if (result.resultCode == Activity.RESULT_OK) {
            if (result.data?.extras?.getString("Status") == "SUCCESS") {
                sendMerchantCallbackEvent(MerchantCallbackName.ON_CONSENT_GIVEN)
                account.activity.get()?.runOnUiThread {
                    account.onConsentGivenCallback()
                }
                account.getUserInstruments(account.token)
            } else {
                account.sendHideLinkButtonCallback(LinkButtonHideReason.CONSENT_LIMIT_BREACHED)
            }
        } else {
            account.activity.get()?.runOnUiThread {
                account.onConsentNotGivenCallback()
            }
        }
    }

    private fun onConsentGivenCallback() {
        callback.onConsentGiven()
    }

    private fun onConsentNotGivenCallback() {
        sendMerchantCallbackEvent(MerchantCallbackName.ON_CONSENT_NOT_GIVEN)
        callback.onConsentNotGiven()

    }

    /**
     * Receives results from the PgV2ViewModel that startTransaction created, split into screen
     * results and API responses.
     */
    override fun onCallbackCompleted(b2BScreenState: B2BScreenState) {
        when (b2BScreenState) {
            is B2BScreenState.ScreenResult -> {
                handleScreenResult(
                    result = b2BScreenState.result,
                    cancelled = b2BScreenState.isCanceled,
                    intentExtraBundle = b2BScreenState.intentExtraBundle
                )
            }

            is B2BScreenState.PendingResult -> {
                handleApiResponse(b2BScreenState.apiResponse)
            }
        }
    }

    /**
     * Lets the host keep the flow across activity recreation. objectFactory is written only once
     * getUserInstruments has initialised it.
     */
    fun onSaveInstanceState(outState: Bundle) {
        outState.putString(BUNDLE_KEY_INTENT_URL, intentUrl)
        outState.putString(BUNDLE_KEY_TOKEN, token)
        outState.putBoolean(BUNDLE_KEY_IS_INTENT_LAUNCHED, isIntentLaunched.get())
        if(this::objectFactory.isInitialized)
            outState.putParcelable(BUNDLE_KEY_OBJECT_FACTORY, objectFactory)
    }

    /**
     * Restores what onSaveInstanceState wrote. Missing strings become empty, and objectFactory is
     * kept unchanged when no parcel was saved.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        intentUrl = savedInstanceState.getString(BUNDLE_KEY_INTENT_URL).orEmpty()
        token = savedInstanceState.getString(BUNDLE_KEY_TOKEN).orEmpty()
        isIntentLaunched.set(savedInstanceState.getBoolean(BUNDLE_KEY_IS_INTENT_LAUNCHED))
        savedInstanceState.getParcelable<ObjectFactory>(BUNDLE_KEY_OBJECT_FACTORY)?.let {
            objectFactory = it
        }
    }

    /**
     * Prepares the same extras bundle B2BPgActivity would receive and gives it to a new
     * PgV2ViewModel. The intent is used only to carry those extras, and requestCode is only
     * logged. Results come back through onCallbackCompleted, not through an activity result. Each
     * call replaces pgV2ViewModel.
     */
    @Throws(PhonePeException::class)
    fun startTransaction(activity: Activity, request: TransactionRequest, requestCode: Int) {
        Logger.debug(TAG, "starting transaction with request = $request")
        val objectFactory = EventSenderProvider.getObjectFactory()
        ObjectFactory.put("KEY_PRIMER_TOKEN", request.token)
        B2bPgV2Impl()

        // For PpeIntentPaymentMode the instrument chosen for events comes from the payment mode
        // itself. Modes other than the two handled here leave the details empty in the logged
        // event.
        val paymentModeDetails =
            when (request.paymentMode) {
                is UpiIntentPaymentMode -> PaymentModeDetails.UPI_DIRECT
                is PpeIntentPaymentMode -> request.paymentMode.getSelectedInstrumentForEvents()
                else -> null
            }
        val merchantOrderId = request.orderId

        val packageName: String? = when (request.paymentMode) {
            is UpiIntentPaymentMode -> request.paymentMode.targetApp
            is PpeIntentPaymentMode -> PackageResolver.getPhonePePackageName(objectFactory)
            else -> null
        }

        val paymentModeType = request.paymentMode.type.name
        val merchantRequest = request.toString()

        ObjectFactory.put("merchantOrderId", merchantOrderId)

        SdkApiEventLogger.logSdkApiCall(
            SdkApiName.PG_PAY_V2,
            mapOf(
                "merchantRequest" to merchantRequest,
                "packageName" to (packageName ?: ""),
                "paymentModeType" to paymentModeType,
                "paymentModeDetails" to (paymentModeDetails?.name ?: ""),
            )
        )

        Logger.debug("B2bPgV2Impl", "preparing intent")

        // The payment mode is sent as a JSON string together with its type name, so the backend
        // can decode it.
        val fetchRequestIntentObject = B2BPgV2Request(
            request.token,
            request.paymentMode.getJsonRepresentation().toString(),
            request.paymentMode.type.name,
            request.headers
        )

        // Names the app that should open the returned intent: the UPI target app, or the PhonePe
        // package for a PhonePe intent payment.
        val openIntentWithApp = when (request.paymentMode) {
            is UpiIntentPaymentMode -> request.paymentMode.targetApp
            is PpeIntentPaymentMode -> PackageResolver.getPhonePePackageName(objectFactory)
            else -> null
        }
        val argumentsBundle = Bundle().apply {
            putParcelable("data_factory", objectFactory);
            putParcelable("request", fetchRequestIntentObject);
            putString("openIntentWithApp", openIntentWithApp);
            putString("KEY_B2B_PG_FLOW", "V2");
        }

        val intent = Intent(activity, B2BPgActivity::class.java)
        intent.putExtras(argumentsBundle)
        intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP)

        Logger.debug(TAG, "starting activity with $requestCode request code")

        pgV2ViewModel = PgV2ViewModel(objectFactory, intent.extras, this@PhonePeUserAccount)
        pgV2ViewModel.startApiCall()
    }

    /**
     * The bundle keys carry the SDK package prefix so they do not clash with the host activity's
     * own saved state.
     */
    companion object {
        private const val TAG = "PhonePeUserAccount"
        private const val BUNDLE_KEY_INTENT_URL = "com.valdano.intent.sdk.intentUrl"
        private const val BUNDLE_KEY_TOKEN = "com.valdano.intent.sdk.token"
        private const val BUNDLE_KEY_IS_INTENT_LAUNCHED =
            "com.valdano.intent.sdk.isIntentLaunched"
        private const val BUNDLE_KEY_OBJECT_FACTORY =
            "com.valdano.intent.sdk.objectFactory"
    }
}
