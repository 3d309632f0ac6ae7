/*
 * Sets up the SDK on each init call. It installs a log handler, resets the shared object store,
 * and records the merchant id, environment and app id. It then logs the init call and starts
 * background work. State passes through the static ObjectFactory store, which is cleared before
 * the values are put, so later reads see this call's values. The state engine and the optional
 * startup coroutine run on IO and are not awaited, so init returns before they finish.
 */
package sdk.init

import android.content.Context
import app.bridge.SdkApiEventLogger
import app.bridge.SdkApiName
import com.valdano.intent.sdk.BuildConfig
import com.valdano.intent.sdk.api.models.PhonePeEnvironment
import com.valdano.intent.sdk.core.EventSenderProvider
import com.valdano.intent.sdk.core.ObjectFactory
import com.valdano.intent.sdk.core.SdkStartupCoroutine
import com.valdano.intent.sdk.core.initializeSdkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sdk.log.Logger
import sdk.log.handler.LogHandlerImpl
import sdk.log.handler.NoOpLogHandler
import sdk.sender.EventSenderConfig
import sdk.source.EventSource

object PhonePeSdk {

    @JvmStatic
    @JvmOverloads
    fun init(
        context: Context,
        merchantId: String,
        environment: PhonePeEnvironment,
        enableLogs: Boolean = true,
        appId: String? = null

    ): Boolean {
        return try {
            // Only the "release" build type honors enableLogs; any other build type installs the
            // no-op handler regardless of the flag.
            val logHandler = when (BuildConfig.BUILD_TYPE) {
                "release" -> LogHandlerImpl(enableLogs)
                else -> NoOpLogHandler
            }

            Logger.handler = logHandler

            Logger.info(TAG, "initializing SDK with mid = $merchantId, env = $environment")

            val objectFactory = ObjectFactory(context)

            EventSenderProvider.objectFactory = objectFactory
            // Clearing here means values from an earlier init call do not linger in the static
            // store.
            ObjectFactory.store.objects.clear()
            EventSenderProvider.register(objectFactory)

            ObjectFactory.put("com.valdano.android.sdk.MerchantId", merchantId)
            ObjectFactory.put("merchantSdkEnv", environment)
            // appId may be null and is stored as is; the readers below then fall back to an empty
            // string.
            ObjectFactory.put("com.valdano.android.sdk.AppId", appId)

            // flowId is not put in this method; when the store lacks it, the log shows an empty
            // id.
            Logger.info(TAG, "SDK initialized, flow id = ${ObjectFactory.get<String>("flowId") ?: ""}")

            val logApiMap = mapOf(
                "manifestMerchantId" to (ObjectFactory.get<String>("com.valdano.android.sdk.MerchantId") ?: ""),
                "manifestAppId" to (ObjectFactory.get<String>("com.valdano.android.sdk.AppId") ?: ""),
                "sdkEnvKey" to (ObjectFactory.get<PhonePeEnvironment>("merchantSdkEnv")?.name
                    ?: PhonePeEnvironment.RELEASE.toString()),
            )

            SdkApiEventLogger.logSdkApiCall(SdkApiName.INIT, logApiMap)

            //start state engine
            CoroutineScope(Dispatchers.IO).launch {
                initializeSdkState()
            }

            EventSenderProvider.start(
                objectFactory = objectFactory,
                eventSenderConfig = EventSenderConfig.Default,
                eventSource = EventSource.DEFAULT,
            )

            //start the sdk startup coroutine
            //only if application id is not null or empty
            if (!appId.isNullOrEmpty()){
                CoroutineScope(Dispatchers.IO).launch {
                    SdkStartupCoroutine()
                }
            }else{
                Logger.info(TAG,"not syncing events in init")
            }



            true
        } catch (exception: SdkException) {
            val message = "unable to init sdk : ${exception.message}"
            Logger.handler.error(TAG, message, null)
            false
        }
    }

    private const val TAG = "InitHandler"
}
