/*
 * An exception that carries only its message.
 */
package bootstrap

class PhonePeException(message: String) : Exception(message)
