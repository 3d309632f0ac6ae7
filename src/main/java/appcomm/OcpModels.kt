package appcomm

import com.valdano.intent.sdk.core.ObjectFactory
import org.json.JSONException
import org.json.JSONObject
import sdk.model.JsonModel

/**
 * Requests that the SDK sends to the wallet app through EventSenderProvider.communicateWithApp.
 */
object OcpModels {

    /** Asks the app for its signed-in user's mapping id for this merchant. */
    class OcpCheckRequest(objectFactory: ObjectFactory) : JsonModel(objectFactory) {
        init {
            put("type", "MAPPING_ID")
            put("merchantId", ObjectFactory.get<String>("com.valdano.android.sdk.MerchantId"))
        }
    }

    /** Asks the app whether its user can pay amountToCheck to subEntityId in one click. */
    class OcpEligibilityChecker(objectFactory: ObjectFactory, subEntityId: String, amountToCheck: Int) :
        JsonModel(objectFactory) {
        init {
            put("type", "OCP_ELIGIBILITY")
            put("merchantId", ObjectFactory.get<String>("com.valdano.android.sdk.MerchantId"))
            put("subEntityId", subEntityId)
            put("amountToCheck", amountToCheck)
        }

        companion object {
            @JvmStatic
            fun isOcpPayPossible(response: String): Boolean = try {
                JSONObject(response).optBoolean("isOcpPossible")
            } catch (e: JSONException) {
                false
            }
        }
    }
}
