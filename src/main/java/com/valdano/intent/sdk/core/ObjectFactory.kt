package com.valdano.intent.sdk.core

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import java.util.Collections

/**
 * Creates the SDK's objects for a context and holds the values shared across the SDK in one
 * static store. A parcelled factory carries no state: it is rebuilt on the application context.
 */
class ObjectFactory(val context: Context) : Parcelable {

    /** Values handed to an object built by get(Class, InitializationBundle). */
    class InitializationBundle {
        val values = HashMap<String, Any?>()

        fun put(key: String, value: Any?) {
            values[key] = value
        }
    }

    interface Callback

    class Store {
        val objects: MutableMap<String, Any?> = Collections.synchronizedMap(HashMap())
    }

    /**
     * A new instance of cls, built with the first constructor it has of (ObjectFactory,
     * InitializationBundle), (ObjectFactory) or ().
     */
    fun <T> get(cls: Class<T>): T = get(cls, InitializationBundle())

    fun <T> get(cls: Class<T>, bundle: InitializationBundle): T {
        val constructors = cls.constructors
        constructors.find { it.parameterTypes.contentEquals(arrayOf(ObjectFactory::class.java, InitializationBundle::class.java)) }
            ?.let { return cls.cast(it.newInstance(this, bundle))!! }
        constructors.find { it.parameterTypes.contentEquals(arrayOf(ObjectFactory::class.java)) }
            ?.let { return cls.cast(it.newInstance(this))!! }
        return cls.getConstructor().newInstance()
    }

    fun <T> get(key: String): T? = CREATOR.get(key)

    fun getValue(key: String): Any? = CREATOR.getValue(key)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object CREATOR : Parcelable.Creator<ObjectFactory> {
        @JvmField
        val store = Store()

        /** Set when the SDK is initialised; null until then. */
        @JvmStatic
        var appContext: Context? = null

        /** The user's mapping id in the simulator environments, where no app is asked. */
        @JvmStatic
        var ppeSimMappingId: String? = null

        @JvmStatic
        fun put(key: String, value: Any?) {
            store.objects[key] = value
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> get(key: String): T? = store.objects[key] as T?

        fun getValue(key: String): Any? = store.objects[key]

        override fun createFromParcel(source: Parcel) = ObjectFactory(appContext!!)

        override fun newArray(size: Int) = arrayOfNulls<ObjectFactory>(size)
    }
}
