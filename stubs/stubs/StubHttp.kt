/*
 * Stand-in plumbing shared by the replacement servers in stubs/ (not part of the app): a loopback
 * HTTP server on the JDK's com.sun.net.httpserver with a JSON reply helper.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

abstract class StubServer(port: Int) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        createContext("/") { exchange ->
            val (code, body) = try {
                handle(exchange)
            } catch (t: Throwable) {
                500 to """{"error":"internal","detail":${org.json.JSONObject.quote(t.toString())}}"""
            }
            val bytes = body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Answers one request with an HTTP status and a JSON body. */
    protected abstract fun handle(exchange: HttpExchange): Pair<Int, String>

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    protected fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    protected fun error(code: Int, error: String, detail: String) =
        code to org.json.JSONObject().put("error", error).put("detail", detail).toString()
}
