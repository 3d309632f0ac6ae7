package payment

import com.valdano.intent.sdk.core.ObjectFactory
import sdk.model.JsonModel

/** The V2 pay API's answer. */
class PaymentModeResponse(objectFactory: ObjectFactory) : JsonModel(objectFactory)
