package com.valdano.intent.sdk.core

import app.bridge.ApiUrlBuilder
import models.PaymentOptionsConfig
import network.APIHelperV2
import network.ApiManagerProvider
import org.json.JSONObject
import sdk.log.Logger

/**
 * Sends the events queued so far.
 */
suspend fun SdkStartupCoroutine() {
    EventSenderProvider.sendQueuedEvents()
}

/**
 * The state engine: fetches this merchant's payment-options settings from the backend and stores
 * them in PaymentOptionsConfig's preferences. On a failure the stored settings stay.
 */
suspend fun initializeSdkState() {
    try {
        val objectFactory = EventSenderProvider.getObjectFactory()
        val url = ApiUrlBuilder.buildApiUrl(
            objectFactory, APIHelperV2.getB2bPgApiSubPath(objectFactory), "/payments/v2/sdk/payment-options"
        )
        val body = JSONObject().put("merchantId", objectFactory.get<String>("com.valdano.android.sdk.MerchantId"))
        val result = objectFactory.get(ApiManagerProvider::class.java).post(url, body.toString(), emptyMap(), false)
        if (!result.success) return
        val options = JSONObject(result.response.orEmpty())
        objectFactory.get(PaymentOptionsConfig::class.java).preferenceStore.sharedPreferences().edit()
            .putBoolean("payment_options_is_enabled", options.getBoolean("isEnabled"))
            .putInt("payment_options_api_timeout", options.getInt("apiTimeout"))
            .commit()
    } catch (e: Exception) {
        Logger.error("SdkState", "unable to fetch payment options", e)
    }
}
