package sdk.bridge

import com.valdano.intent.sdk.core.ObjectFactory

/** The web pay page's "NativeStore" interface. */
class DataStore(val objectFactory: ObjectFactory, val initializationBundle: ObjectFactory.InitializationBundle)
