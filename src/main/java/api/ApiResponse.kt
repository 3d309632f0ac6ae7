package api

import com.valdano.intent.sdk.core.ObjectFactory
import sdk.model.JsonModel

/** The V1 pay API's answer. */
class ApiResponse(objectFactory: ObjectFactory) : JsonModel(objectFactory)
