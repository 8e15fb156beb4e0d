/*
 * Runs one GET for a config URL on a worker thread and drives domain failover with
 * RequestDispatcher. A 2xx response is posted to the main thread with the callback. Any exception
 * or other status code calls tryDomain with the next index, so domains are tried one after
 * another.
 */
package app.domain

import app.webview.ConfigHandler
import callback.ResultPoster
import io.sentry.android.core.L_2
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

internal class HttpRequestTask(
    private val url: String,
    private val domain: String,
    private val index: Int,
    private val callback: ConfigHandler,
    private val domains: List<String>,
    private val params: LinkedHashMap<String, String>,
) : Runnable {

    override fun run() {
        var connection: HttpURLConnection? = null

        // Any exception, such as a malformed URL or a timeout, becomes a failure with code -1, so
        // the failover below still runs.
        val response = try {
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 15_000
                instanceFollowRedirects = true
            }
            fetch(connection)

        } catch (e: Exception) {
            L_2.d("HttpRequest", "GET $url 请求失败: ${e.message}")
            HttpResponse(
                body = e.message, // 以异常信息作为 body
                usedDomain = null,
                code = -1,
                success = false,
            )

        } finally {
            // This runs after fetch has read the body, so the connection closes only once the text
            // is in memory.
            connection?.disconnect()
        }

        if (response.success) {
            RequestDispatcher.mainHandler.post(ResultPoster(callback, response, domain, 1))
        } else {
            L_2.r("HttpRequest", "Domain Name $domain The request fails, try the next one (code=${response.code})")
            // Once index + 1 passes the last domain, tryDomain reports failure instead of trying
            // another.
            RequestDispatcher.tryDomain(domains, params, callback, index + 1)
        }
    }

    private fun fetch(connection: HttpURLConnection): HttpResponse {

        val code = connection.responseCode
        // For a 4xx or 5xx code the body is read from errorStream, but success stays false, so the
        // caller fails over.
        val success = code in 200..299
        val body = try {
            val stream = if (success) connection.inputStream else connection.errorStream
            stream?.readBody()
        } catch (e: Exception) {
            L_2.r("HttpRequest", "读取响应体失败: ${e.message}")
            null
        }

        return HttpResponse(body = body, usedDomain = null, code = code, success = success)
    }

    private fun InputStream.readBody(): String {
        val reader = InputStreamReader(this, Charsets.UTF_8)
        return BufferedReader(reader, 8192).readText()
    }
}
