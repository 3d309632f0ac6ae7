/*
 * Parcelable holder of request data, URLs and headers that can be passed inside a Bundle.
 */
package sdk.init

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class SdkConfig(

    val data: String?,
    val apiUrl: String?,
    val callbackUrl: String?,
    val redirectUrl: String?,
    val headers: Map<String, String>,
) : Parcelable {
    /**
     * redirectUrl is left out of this text.
     */
    override fun toString(): String {
        return "data = $data \n " +
                "apiUrl = $apiUrl \n " +
                "callbackUrl = $callbackUrl \n " +
                "headers = $headers"
    }
}
