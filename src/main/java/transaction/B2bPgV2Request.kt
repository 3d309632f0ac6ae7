package transaction

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The V2 pay request: the payment mode's JSON and type, sent with the merchant's headers and
 * the token.
 */
@Parcelize
class B2bPgV2Request(
    val token: String,
    val paymentMode: String,
    val paymentModeType: String,
    val headers: MutableMap<String, String>
) : Parcelable
