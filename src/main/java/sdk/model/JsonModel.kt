package sdk.model

import com.valdano.intent.sdk.core.ObjectFactory
import org.json.JSONException
import org.json.JSONObject

/**
 * A model backed by a JSON object. get gives null for a missing key or a JSON null, typed as the
 * caller asks, as the JSON getters of Android give platform types.
 */
open class JsonModel(val objectFactory: ObjectFactory) {

    var json = JSONObject()
        private set

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T = json.opt(key).takeUnless { it == JSONObject.NULL } as T

    fun put(key: String, value: Any?) {
        json.put(key, value)
    }

    fun toJson(): String = json.toString()

    companion object {
        /**
         * A cls made by the factory and holding the parsed json; one that can't be parsed gives an
         * empty model.
         */
        @JvmStatic
        fun <T : JsonModel> fromJson(json: String?, objectFactory: ObjectFactory, cls: Class<T>): T {
            val model = objectFactory.get(cls)
            model.json = try {
                JSONObject(json.orEmpty())
            } catch (e: JSONException) {
                JSONObject()
            }
            return model
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> JSONObject?.extract(key: String): T? = this?.opt(key).takeUnless { it == JSONObject.NULL } as T?
    }
}
