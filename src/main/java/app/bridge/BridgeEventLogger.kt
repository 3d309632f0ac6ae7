/*
 * Turns bridge milestones into named analytics events. Each public entry point fixes an event name
 * and builds a map that holds only strings, then hands it to the shared private sender. That
 * sender looks up the event tracker from the global object factory again on every call.
 */
package app.bridge

import sdk.log.Logger
import com.valdano.intent.sdk.core.EventSenderProvider
import com.valdano.intent.sdk.core.EventTracker

/**
 * Event logger for bridge API events.
 *
 * Sends event names with string params.
 */
object BridgeEventLogger {

    @JvmStatic
    fun sendInvokeAppIntentResponse(result: String, response: String?) {
        // A null response is sent as an empty string, because the parameter map holds only
        // non-null strings.
        sendBridgeEvent(
            eventName = "BRIDGE_INVOKE_APP_INTENT_RESPONSE_RETURNED",
            params = mapOf(
                "result" to result,
                "response" to (response ?: "")
            )
        )
    }

    @JvmStatic
    fun sendInvokeAppIntentStarted(request: String?, context: String?, callback: String?) {
        sendBridgeEvent(
            eventName = "BRIDGE_INVOKE_APP_INTENT_STARTED",
            params = mapOf(
                "request" to (request ?: ""),
                "context" to (context ?: ""),
                "callback" to (callback ?: "")
            )
        )
    }

    @JvmStatic
    fun sendOneClickPayPossibleCallback() {
        // Status, bridge name and result are constants, so every event of this kind carries the
        // same parameters.
        sendBridgeEvent(
            eventName = "BRIDGE_CALLBACK_SENT",
            params = mapOf(
                "status" to "SUCCESS",
                "bridgeName" to "isOneClickPayPossible",
                "result" to ""
            )
        )
    }

    private fun sendBridgeEvent(eventName: String, params: Map<String, String>) {
        // Any exception from finding the tracker, building the event or sending it is logged and
        // swallowed, so callers never see event failures.
        try {
            val eventTracker = EventSenderProvider.getObjectFactory().get(EventTracker::class.java)
            val eventBuilder = eventTracker.createEvent(eventName)
            params.forEach { (key, value) -> eventBuilder.putParam(key, value) }
            eventTracker.sendEvent(eventBuilder)
        } catch (exception: Exception) {
            Logger.error("EventDebug", "error in send event", exception)
        }
    }
}
