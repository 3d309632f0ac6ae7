package com.valdano.intent.sdk.core

import org.json.JSONObject

/**
 * Builds analytics events and queues them with EventSenderProvider, which delivers them.
 */
class EventTracker(private val objectFactory: ObjectFactory) {

    class Event(val name: String, val flowId: String) {
        val params = LinkedHashMap<String, Any?>()

        fun putParam(key: String, value: Any?) {
            params[key] = value
        }

        fun toJson(): JSONObject = JSONObject()
            .put("name", name)
            .put("flowId", flowId)
            .put("time", System.currentTimeMillis())
            .put("params", JSONObject(params))
    }

    /** An event of the current flow, the one that the last init started. */
    fun createEvent(name: String) = Event(name, objectFactory.get<String>("flowId").orEmpty())

    fun sendEvent(event: Event) = EventSenderProvider.queueEvent(event)
}
