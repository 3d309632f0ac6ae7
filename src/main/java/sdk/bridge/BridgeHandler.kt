package sdk.bridge

import com.valdano.intent.sdk.core.ObjectFactory

/** The web pay page's "NativeSDK" interface. */
class BridgeHandler(val objectFactory: ObjectFactory, val initializationBundle: ObjectFactory.InitializationBundle)
