/*
 * Sends a chat question, its context and the recent conversation to a remote chat service as a
 * JSON POST and returns the answer text. ask runs the blocking HTTP exchange on the IO dispatcher,
 * trims each field to a fixed length, and closes its per-call connection in finally. Error replies
 * and blank answers are raised as IllegalStateException.
 */
package dk.belrabex.ai.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class G82ChatRepository {
    /**
     * As a getter, this reads ServiceEndpoints.chat again on every ask rather than keeping a value
     * from construction time.
     */
    private val endpoint get() = ServiceEndpoints.chat

    suspend fun ask(
        question: String,
        context: String,
        mode: String = "normal",
        history: List<G82ChatMessage> = emptyList()
    ): String = withContext(Dispatchers.IO) {
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 12_000
        connection.readTimeout = 90_000
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "G82/0.7")
        try {
            val historyJson = JSONArray()
            // Leave out the built-in greeting and send only the most recent messages.
            history
                .filterNot { it.role == "assistant" && it.text.startsWith("Hej! Jeg er G82 AI") }
                .takeLast(10)
                .forEach { entry ->
                    historyJson.put(
                        JSONObject().apply {
                            // Any role other than "assistant" is sent as "user".
                            put("role", if (entry.role == "assistant") "assistant" else "user")
                            put("content", entry.text.take(1_800))
                        }
                    )
                }
            val body = JSONObject().apply {
                put("question", question.take(3_000))
                put("context", context.take(26_000))
                // Only "rapid", in any letter case, is sent as "rapid", so "RAPID" becomes "rapid"
                // and any other value falls back to "normal".
                put("mode", if (mode.equals("rapid", ignoreCase = true)) "rapid" else "normal")
                put("history", historyJson)
            }.toString()
            connection.outputStream.use { stream ->
                stream.write(body.toByteArray(Charsets.UTF_8))
            }
            // Non-2xx replies are read from errorStream so the service's JSON error body can be
            // parsed; non-JSON text makes JSONObject throw.
            val text = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            val json = JSONObject(text)
            if (connection.responseCode !in 200..299) {
                // The message comes from "detail", then "error", then a fixed fallback.
                throw IllegalStateException(json.optString("detail", json.optString("error", "AI chat unavailable")))
            }
            // A missing or blank "answer" throws instead of returning an empty string.
            json.optString("answer").ifBlank { throw IllegalStateException("Empty AI response") }
        } finally {
            connection.disconnect()
        }
    }
}
