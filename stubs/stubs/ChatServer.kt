/*
 * Stand-in for the AI chat service (a language model the app can't reach from here). It answers
 * POST {question, context, mode, history} with {"answer"} built from the request: the context
 * lines of the symbols the question names, or the most confident context rows when it names none,
 * and the mode it answered in. A request it cannot read gets a 400 with {"error","detail"}.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject

class ChatServer(port: Int = 0) : StubServer(port) {
    val endpoint: String get() = "$baseUrl/v1/chat"

    override fun handle(exchange: HttpExchange): Pair<Int, String> {
        if (exchange.requestMethod != "POST" || exchange.requestURI.path != "/v1/chat") {
            return error(404, "not_found", "No route ${exchange.requestMethod} ${exchange.requestURI.path}")
        }
        val request = runCatching { JSONObject(exchange.requestBody.bufferedReader().readText()) }.getOrNull()
        val question = request?.optString("question").orEmpty().trim()
        if (request == null || question.isEmpty()) return error(400, "bad_request", "A JSON body with a question is required")
        val context = request.optString("context")
        val mode = request.optString("mode", "normal")
        val history = request.optJSONArray("history")?.length() ?: 0

        // Context rows look like "SYMBOL: ..." under section headers.
        val rows = context.lines().map { it.trim() }.filter { Regex("^[A-Z0-9]{2,12}: ").containsMatchIn(it) }
        val named = rows.filter { row -> question.contains(row.substringBefore(':'), ignoreCase = true) }
        val chosen = named.ifEmpty {
            rows.filter { "confidence=" in it }
                .sortedByDescending { Regex("confidence=(\\d+)").find(it)?.groupValues?.get(1)?.toInt() ?: 0 }
                .take(3)
        }
        val answer = buildString {
            append("($mode mode, $history earlier messages) ")
            if (chosen.isEmpty()) append("The app's data holds nothing on that yet.")
            else append(if (named.isNotEmpty()) "What the app's data says:\n" else "The strongest rows in the app's data:\n")
            append(chosen.joinToString("\n"))
        }
        return 200 to JSONObject().put("answer", answer).toString()
    }
}
