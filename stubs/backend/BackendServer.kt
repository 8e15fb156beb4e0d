// Stand-in for the app's backend, on 127.0.0.1 at a free port. Everything it answers comes from one
// data file (backend.json beside this file), with "{base}" replaced by the server's own address:
// GET /1.json (the domain lists), <api>/v1/app/checkUpdate, <api>/v1/public/getGlobalConfV2 (with
// mixpanel_config and sentry_config sent Base64-encoded, as the app decodes them), HEAD and GET of
// the H5 page under /h5, and images under /img/ from the data file's folder.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class BackendServer(private val dataFile: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    /** Each request's method, path and query, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun data() = JSONObject(dataFile.readText().replace("{base}", base))

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add("${exchange.requestMethod} ${exchange.requestURI}")
        when {
            path == "/1.json" -> send(exchange, "application/json", data().getJSONObject("config").toString().toByteArray())
            path.endsWith("/v1/app/checkUpdate") -> send(exchange, "application/json", data().getJSONObject("checkUpdate").toString().toByteArray())
            path.endsWith("/v1/public/getGlobalConfV2") -> {
                val config = data().getJSONObject("globalConfig")
                val fields = config.optJSONObject("data") ?: JSONObject()
                for (key in listOf("mixpanel_config", "sentry_config")) {
                    fields.optJSONObject(key)?.let { fields.put(key, Base64.getEncoder().encodeToString(it.toString().toByteArray())) }
                }
                send(exchange, "application/json", config.toString().toByteArray())
            }
            path.startsWith("/h5") -> send(exchange, "text/html", data().getString("h5Page").toByteArray())
            path.startsWith("/img/") && File(dataFile.parentFile, path.removePrefix("/img/")).isFile ->
                send(exchange, "image/png", File(dataFile.parentFile, path.removePrefix("/img/")).readBytes())
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun send(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(200, -1)
        } else {
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }
}
