package sdk.source

/**
 * Sent with every batch of events to tell what produced them.
 */
enum class EventSource {
    DEFAULT
}
