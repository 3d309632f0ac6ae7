package models

import com.valdano.intent.sdk.core.ObjectFactory
import sdk.model.JsonModel

/** The wallet app's answer to OcpCheckRequest: the user's "mappingId" for this merchant. */
class MappingIdModel(objectFactory: ObjectFactory) : JsonModel(objectFactory)
