/*
 * Implements ApiManager over HttpURLConnection, and both entry points go through execute. post
 * suspends on an IO-dispatched async, while sendRequest returns at once and reports later through
 * a ResponseListener. execute posts the JSON body and reads the answer or error stream. It turns
 * an IOException into a result with code -1.
 */
package network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The ApiManager over HttpURLConnection. A null header value is not sent.
 */
class ApiManagerProvider : ApiManager {

    /** Waiting for the answer can be cancelled, as by a timeout; the call itself then ends alone. */
    override suspend fun post(url: String, body: String, headers: Map<String, String>, followRedirects: Boolean): ApiResult =
        CoroutineScope(Dispatchers.IO).async { execute(url, body, headers, followRedirects) }.await()

    override fun sendRequest(url: String, headers: Map<String, String?>, body: String, listener: ResponseListener) {
        // Each call gets a new scope tied to no lifecycle, and the listener is called on an IO
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            val result = execute(url, body, headers, true)
            // On failure the listener gets the error body or the exception's message as its error.
            if (result.success) listener.onSuccess(result.response) else listener.onFailure(result.response, result.responseCode)
        }
    }

    private fun execute(url: String, body: String, headers: Map<String, String?>, followRedirects: Boolean): ApiResult {
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            // post passes the caller's choice, while sendRequest always follows redirects.
            connection.instanceFollowRedirects = followRedirects
            connection.setRequestProperty("Content-Type", "application/json")
            headers.forEach { (key, value) -> value?.let { connection.setRequestProperty(key, it) } }
            connection.outputStream.use { it.write(body.toByteArray()) }
            val code = connection.responseCode
            // Below 400 the input stream is read. An unfollowed 302 yields its body, but success
            // is false because it is outside 200..299. A null errorStream gives a null response.
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            ApiResult(code in 200..299, stream?.bufferedReader()?.use { it.readText() }, code)
        } catch (e: IOException) {
            // Only IOException and its subclasses, such as MalformedURLException, end up here; any
            // other exception propagates to the caller.
            ApiResult(false, e.message, -1)
        }
    }
}
