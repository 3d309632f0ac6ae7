package com.valdano.intent.sdk.api.ppeInstruments.models

/**
 * Represents a payment instrument.
 *
 * @property type Instrument type identifier (e.g., "ONE_CLICK_PAY", "UPI_ACCOUNT").
 * @property title Display title.
 * @property subTitle Optional secondary display text.
 * @property accountId Optional account identifier.
 * @property isAvailable Availability status.
 * @property priority Priority value.
 */
public class Instrument(
    public val type: String,
    public val title: String,
    public val subTitle: String?,
    public val logoUrl: String,
    public val accountId: String?,
    public val isAvailable: Boolean,
    public val priority: Int
) {
    /**
     * Builds a new Instrument copying every other field; the receiver stays unchanged because all
     * properties are val.
     */
    public fun updateAvailability(isAvailable: Boolean): Instrument {
        return Instrument(type, title, subTitle, logoUrl, accountId, isAvailable, priority)
    }
}
