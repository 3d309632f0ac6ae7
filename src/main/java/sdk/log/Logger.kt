package sdk.log

import sdk.log.handler.LogHandler
import sdk.log.handler.NoOpLogHandler

/**
 * The SDK's log; every level goes to the handler that PhonePeSdk.init chose.
 */
object Logger {

    @JvmStatic
    var handler: LogHandler = NoOpLogHandler

    @JvmStatic
    fun info(tag: String, message: String) = handler.info(tag, message)

    @JvmStatic
    fun debug(tag: String, message: String) = handler.debug(tag, message)

    @JvmStatic
    @JvmOverloads
    fun error(tag: String, message: String, throwable: Throwable? = null) = handler.error(tag, message, throwable)
}
