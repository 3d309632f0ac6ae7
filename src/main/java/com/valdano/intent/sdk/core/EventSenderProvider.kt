package com.valdano.intent.sdk.core

import app.bridge.ApiUrlBuilder
import app.bridge.PackageResolver
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import network.APIHelperV2
import network.ApiManagerProvider
import org.json.JSONArray
import org.json.JSONObject
import sdk.log.Logger
import sdk.model.JsonModel
import sdk.sender.EventSenderConfig
import sdk.source.EventSource
import java.util.UUID

/**
 * Holds the SDK's object factory, delivers queued analytics events to the payment backend, and
 * talks to the wallet app.
 */
object EventSenderProvider {

    @JvmField
    var objectFactory: ObjectFactory? = null

    private val queue = ArrayList<JSONObject>()
    private val sending = Mutex()
    private var config = EventSenderConfig.Default
    private var source = EventSource.DEFAULT
    private var deliveryJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO)

    /** Makes objectFactory the SDK's, on its application context, and starts a new flow. */
    @JvmStatic
    fun register(objectFactory: ObjectFactory) {
        this.objectFactory = objectFactory
        ObjectFactory.appContext = objectFactory.context.applicationContext
        ObjectFactory.put("flowId", UUID.randomUUID().toString())
    }

    @JvmStatic
    fun getObjectFactory(): ObjectFactory = checkNotNull(objectFactory) { "PhonePeSdk.init was not called" }

    /** SANDBOX and STAGE_SIMULATOR use the simulator app. */
    @JvmStatic
    fun isPpeSim(objectFactory: ObjectFactory): Boolean =
        objectFactory.get<PhonePeEnvironment>("merchantSdkEnv").let {
            it == PhonePeEnvironment.SANDBOX || it == PhonePeEnvironment.STAGE_SIMULATOR
        }

    /** Delivers the queue every config interval, and at once when a batch is full. */
    @JvmStatic
    fun start(objectFactory: ObjectFactory, eventSenderConfig: EventSenderConfig, eventSource: EventSource) {
        config = eventSenderConfig
        source = eventSource
        deliveryJob?.cancel()
        deliveryJob = scope.launch {
            while (isActive) {
                delay(config.flushIntervalMs)
                sendQueuedEvents(objectFactory)
            }
        }
    }

    fun queueEvent(event: EventTracker.Event) {
        val batchFull = synchronized(queue) {
            queue.add(event.toJson())
            queue.size >= config.batchSize
        }
        val factory = objectFactory
        if (batchFull && factory != null && deliveryJob != null) scope.launch { sendQueuedEvents(factory) }
    }

    /**
     * Sends the queue in batches. A batch that fails stays queued for the next try; nothing is
     * thrown.
     */
    suspend fun sendQueuedEvents(objectFactory: ObjectFactory = getObjectFactory()) = sending.withLock {
        val url = ApiUrlBuilder.buildApiUrl(objectFactory, APIHelperV2.getB2bPgApiSubPath(objectFactory), "/sdk/events")
        while (true) {
            val batch = synchronized(queue) { queue.take(config.batchSize) }
            if (batch.isEmpty()) break
            val body = JSONObject()
                .put("merchantId", objectFactory.get<String>("com.valdano.android.sdk.MerchantId"))
                .put("appId", objectFactory.get<String>("com.valdano.android.sdk.AppId"))
                .put("source", source.name)
                .put("events", JSONArray(batch))
            val sent = try {
                objectFactory.get(ApiManagerProvider::class.java).post(url, body.toString(), emptyMap(), false).success
            } catch (e: Exception) {
                Logger.error("EventDebug", "error in sending events", e)
                false
            }
            if (!sent) break
            synchronized(queue) { queue.subList(0, batch.size).clear() }
        }
    }

    /**
     * Sends request to the wallet app through its content provider, a binder call, and gives its
     * answer to callback; "" when the app could not be asked.
     */
    @JvmStatic
    fun communicateWithApp(objectFactory: ObjectFactory, request: JsonModel, callback: ContinuationCallback) {
        val response = try {
            PackageResolver.appClient(objectFactory)?.call("request", request.toJson(), null)?.getString("response")
        } catch (e: Exception) {
            Logger.error("AppComm", "error in talking to the app", e)
            null
        }
        callback.onResponse(response.orEmpty())
    }
}
