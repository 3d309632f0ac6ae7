package app.callback

import android.content.Intent

/**
 * The screen that hosts the web pay page: it opens app intents for the page's bridge.
 */
interface BridgeCallback {
    /** Opens intentUri in the app that takes it; onResult gets the app's result code and data. */
    fun openIntent(intentUri: String, onResult: (resultCode: Int, data: Intent?) -> Unit)
}
