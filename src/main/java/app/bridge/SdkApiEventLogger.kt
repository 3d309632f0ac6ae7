/*
 * Records each SDK API call as one SDK_API_CALLED event. The API's enum name goes into a
 * sdkApiName parameter and is merged with any caller parameters, and send failures are logged and
 * swallowed.
 */
package app.bridge

import sdk.log.Logger
import com.valdano.intent.sdk.core.EventSenderProvider
import com.valdano.intent.sdk.core.EventTracker

/**
 * Event logger for SDK API invocations.
 *
 * Logs event SDK_API_CALLED with sdkApiName embedded in params.
 */
object SdkApiEventLogger {

    @JvmStatic
    fun logSdkApiCall(sdkApiName: SdkApiName, params: Map<String, String>?) {
        val eventParams = mutableMapOf<String, String>(
            "sdkApiName" to sdkApiName.name
        )
        // Caller params are added after sdkApiName, so a caller key named sdkApiName replaces the
        // enum name.
        params?.let { eventParams.putAll(it) }

        try {
            val eventTracker = EventSenderProvider.getObjectFactory().get(EventTracker::class.java)
            val eventBuilder = eventTracker.createEvent("SDK_API_CALLED")
            eventParams.forEach { (key, value) -> eventBuilder.putParam(key, value) }
            eventTracker.sendEvent(eventBuilder)
        } catch (exception: Exception) {
            Logger.error("EventDebug", "error in send event", exception)
        }
    }

    @JvmStatic
    fun logPhonePeUserAccountInit() {
        // No extra parameters are passed, so this event carries only sdkApiName.
        logSdkApiCall(SdkApiName.SDK_PHONEPE_USER_ACCOUNT_INIT, null)
    }
}
