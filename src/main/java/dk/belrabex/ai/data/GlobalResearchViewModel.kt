/*
 * Publishes research state through a StateFlow and refreshes it in a loop bound to the ViewModel
 * scope, on demand, and on mode change; each refresh marks it refreshing, then swaps in the
 * fetched state or keeps old data with an error.
 */
package dk.belrabex.ai.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class GlobalResearchViewModel : ViewModel() {
    private val repo = GlobalResearchRepository()
    private var aiMode = "normal"
    private val _state = MutableStateFlow(GlobalResearchUiState())
    val state: StateFlow<GlobalResearchUiState> = _state

    init {
        // Poll every 2 minutes in rapid mode, otherwise every 10 minutes.
        viewModelScope.launch {
            while (isActive) {
                refresh()
                // The interval is read after each refresh, so a mode switch changes the wait only
                // once the current delay ends.
                delay(if (aiMode == "rapid") 120_000L else 600_000L)
            }
        }
    }

    fun refreshNow() {
        viewModelScope.launch { refresh() }
    }

    fun setAiMode(mode: String) {
        val normalized = if (mode.equals("rapid", ignoreCase = true)) "rapid" else "normal"
        // Any string other than rapid maps to normal, and an unchanged mode skips the extra
        // refresh.
        if (normalized == aiMode) return
        aiMode = normalized
        refreshNow()
    }

    private suspend fun refresh() {
        _state.value = _state.value.copy(refreshing = true)
        _state.value = runCatching { repo.fetch(aiMode) }
            .getOrElse { err ->
                _state.value.copy(
                    refreshing = false,
                    lastError = err.message ?: "Global AI unavailable",
                )
            }
    }
}
