package network

/**
 * A call's outcome: success for a 2xx status, the response body (or the failure's message) and
 * the status code, -1 when no answer came.
 */
data class ApiResult(val success: Boolean, val response: String?, val responseCode: Int)

interface ResponseListener {
    fun onSuccess(response: String?)
    fun onFailure(error: String?, responseCode: Int)
}

/**
 * Posts JSON bodies to the payment backend, off the main thread.
 */
interface ApiManager {
    suspend fun post(url: String, body: String, headers: Map<String, String>, followRedirects: Boolean): ApiResult

    fun sendRequest(url: String, headers: Map<String, String?>, body: String, listener: ResponseListener)
}
