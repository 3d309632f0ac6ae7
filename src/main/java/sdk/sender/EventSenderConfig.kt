package sdk.sender

/**
 * How queued events are delivered: batchSize events at most in one request, sent as soon as that
 * many are queued, and whatever is queued every flushIntervalMs.
 */
class EventSenderConfig(val batchSize: Int, val flushIntervalMs: Long) {
    companion object {
        @JvmField
        val Default = EventSenderConfig(batchSize = 20, flushIntervalMs = 30_000)
    }
}
