/*
 * Keeps a chat transcript in a StateFlow and stores it in SharedPreferences. ask appends the
 * user's question, marks the state as sending, then calls the repository in viewModelScope. On
 * success or failure it appends one assistant reply, using localChatAnswer when the call fails.
 * After every change the last 40 messages are written as a JSON array, which loadMessages reads
 * back when the view model is constructed.
 */
package dk.belrabex.ai.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class G82ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = G82ChatRepository()
    private val prefs = application.getSharedPreferences("g82_chat_memory", Application.MODE_PRIVATE)
    /**
     * loadMessages runs during construction and reads prefs, so prefs must be declared above this
     * line.
     */
    private val _state = MutableStateFlow(G82ChatUiState(messages = loadMessages()))
    val state: StateFlow<G82ChatUiState> = _state

    fun ask(question: String, context: String, mode: String = "normal") {
        val q = question.trim()
        // Blank input, or a question sent while a reply is still pending, is ignored, so only one
        // request runs at a time.
        if (q.isBlank() || _state.value.sending) return
        // Taken before the question is appended, so the repository gets up to 10 earlier messages
        // without q itself.
        val previousHistory = _state.value.messages.takeLast(10)
        // Capped at 40 messages. With 40 already stored, adding one drops the oldest.
        _state.value = _state.value.copy(messages = (_state.value.messages + G82ChatMessage(role = "user", text = q)).takeLast(40), sending = true, error = null)
        persistMessages()
        viewModelScope.launch {
            runCatching { repository.ask(q, context, mode, previousHistory) }
                .onSuccess {
                    _state.value = _state.value.copy(messages = (_state.value.messages + G82ChatMessage(role = "assistant", text = it)).takeLast(40), sending = false)
                    persistMessages()
                }
                .onFailure {
                    // Fall back to a locally generated answer when the remote call fails
                    val fallback = localChatAnswer(q, context, it.message?.contains("allocation", ignoreCase = true) == true)
                    _state.value = _state.value.copy(messages = (_state.value.messages + G82ChatMessage(role = "assistant", text = fallback)).takeLast(40), sending = false, error = it.message)
                    persistMessages()
                }
        }
    }

    private fun persistMessages() {
        val json = JSONArray()
        _state.value.messages.takeLast(40).forEach { msg ->
            json.put(JSONObject().apply {
                put("id", msg.id)
                put("role", msg.role)
                put("text", msg.text)
                put("createdAt", msg.createdAt)
            })
        }
        prefs.edit().putString("messages", json.toString()).apply()
    }

    private fun loadMessages(): List<G82ChatMessage> {
        // Any parse error throws away the whole stored list. Missing fields get defaults, and
        // messages with blank text are dropped.
        val parsed = runCatching {
            val arr = JSONArray(prefs.getString("messages", "[]"))
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(G82ChatMessage(
                        id = o.optString("id", UUID.randomUUID().toString()),
                        role = o.optString("role", "assistant"),
                        text = o.optString("text", ""),
                        createdAt = o.optLong("createdAt", System.currentTimeMillis())
                    ))
                }
            }.filter { it.text.isNotBlank() }.takeLast(40)
        }.getOrDefault(emptyList())
        // When nothing usable is stored, the chat starts with a single assistant greeting.
        return parsed.ifEmpty { listOf(G82ChatMessage(role = "assistant", text = "Hej! Jeg er G82 AI. Jeg forklarer markedet, signalerne og de bedste kandidater. Hvad vil du vide?")) }
    }
}
