/*
 * Holds the nullable context and callback strings of a web intent.
 */
package app.webintent

data class WebIntentData(@JvmField val context: String?, @JvmField val callback: String?)
