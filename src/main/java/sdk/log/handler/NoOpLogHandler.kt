/*
 * Logger's default handler, which drops every call until another handler is assigned.
 */
package sdk.log.handler

/**
 * Writes nothing.
 */
object NoOpLogHandler : LogHandler {
    override fun info(tag: String, message: String) {}
    override fun debug(tag: String, message: String) {}
    override fun error(tag: String, message: String, throwable: Throwable?) {}
}
