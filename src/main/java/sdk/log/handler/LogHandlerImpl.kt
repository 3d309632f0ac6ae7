/*
 * Forwards each level to android.util.Log when enableLogs is true; when it is false, every call
 * does nothing.
 */
package sdk.log.handler

import android.util.Log

/**
 * Writes to Android's log, only when logs are enabled.
 */
class LogHandlerImpl(private val enableLogs: Boolean) : LogHandler {

    override fun info(tag: String, message: String) {
        if (enableLogs) Log.i(tag, message)
    }

    override fun debug(tag: String, message: String) {
        if (enableLogs) Log.d(tag, message)
    }

    override fun error(tag: String, message: String, throwable: Throwable?) {
        // A null throwable still logs the message.
        if (enableLogs) Log.e(tag, message, throwable)
    }
}
