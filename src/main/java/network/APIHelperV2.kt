package network

import com.valdano.intent.sdk.core.ObjectFactory

object APIHelperV2 {

    /** The path of the V2 payment APIs on the release and stage hosts. */
    @JvmStatic
    fun getB2bPgApiSubPath(objectFactory: ObjectFactory): String = "/apis/pg"
}
