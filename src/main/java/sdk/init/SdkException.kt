/*
 * Exception with only a message; the SDK init method catches it and returns false.
 */
package sdk.init

class SdkException(exceptionMessage: String) : Exception(exceptionMessage)
