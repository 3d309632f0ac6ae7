package com.valdano.intent.sdk.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes a coroutine waiting for the wallet app's answer.
 */
class ContinuationCallback(private val continuation: Continuation<String>) {
    fun onResponse(response: String) = continuation.resume(response)
}
