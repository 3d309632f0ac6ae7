/*
 * Contract that reports readiness and dispatches an object factory to an optional callback.
 */
package com.valdano.intent.sdk.core

interface ObjectFactoryInitializationStrategy {
    fun isReady(): Boolean
    fun dispatch(objectFactory: ObjectFactory, callback: ObjectFactory.Callback?)
}
