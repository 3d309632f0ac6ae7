package instruments

import com.valdano.intent.sdk.core.ObjectFactory
import org.json.JSONObject
import sdk.model.JsonModel

enum class ResponseType {
    PAYMENT_INSTRUMENTS,
    CONSENT_REQUIRED,
    UNKNOWN
}

/** The saved-instruments API's request body. */
class SavedInstrumentsRequest(objectFactory: ObjectFactory) : JsonModel(objectFactory)

/** The saved-instruments API's answer; cachedInstruments is its parsed instrumentList. */
class SavedInstrumentsResponse(objectFactory: ObjectFactory) : JsonModel(objectFactory) {
    var cachedInstruments: List<NetworkInstrument>? = null

    fun ocpDetails(): JsonModel =
        fromJson(get<JSONObject?>("ocpDetails")?.toString(), objectFactory, JsonModel::class.java)
}

/** One instrument of the saved-instruments answer. */
class NetworkInstrument(objectFactory: ObjectFactory) : JsonModel(objectFactory) {
    fun isAvailable(): Boolean = get<Boolean?>("isAvailable") ?: false
}
