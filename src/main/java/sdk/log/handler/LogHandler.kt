/*
 * The sink to which Logger forwards each info, debug and error call.
 */
package sdk.log.handler

interface LogHandler {
    fun info(tag: String, message: String)
    fun debug(tag: String, message: String)
    fun error(tag: String, message: String, throwable: Throwable?)
}
