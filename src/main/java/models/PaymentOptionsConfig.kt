package models

import android.content.Context
import android.content.SharedPreferences
import com.valdano.intent.sdk.core.ObjectFactory

/**
 * The merchant's payment-options settings, as the state engine last fetched them.
 */
class PaymentOptionsConfig(objectFactory: ObjectFactory) {
    val preferenceStore = PreferenceStore(objectFactory.context, "payment_options_config")

    class PreferenceStore(private val context: Context, private val name: String) {
        fun sharedPreferences(): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }
}
