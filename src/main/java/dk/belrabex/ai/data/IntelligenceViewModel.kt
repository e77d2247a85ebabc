/*
 * Keeps a state flow of market analyses for a watch list of five fixed symbols plus user-added and
 * scanner-supplied ones. A loop started at construction refreshes it every minute, and watch-list
 * changes trigger an extra refresh. Each refresh sets the loading flag, fetches all symbols from
 * the repository and merges the results. A failure keeps the earlier analyses and records an error
 * message.
 */
package dk.belrabex.ai.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class IntelligenceViewModel : ViewModel() {
    private val repository = IntelligenceRepository()
    private val _state = MutableStateFlow(IntelligenceUiState())
    val state: StateFlow<IntelligenceUiState> = _state

    private val baseSymbols = linkedSetOf("BTCUSD", "ETHUSD", "EURUSD", "XAUUSD", "UKOIL")
    private val manualSymbols = linkedSetOf<String>()
    private val scannerSymbols = linkedSetOf<String>()

    init {
        start()
    }

    fun watchSymbol(symbol: String) {
        val clean = symbol.trim().uppercase()
        // The set's add returns false for a symbol already watched, so " btcusd " after "BTCUSD"
        // triggers no refresh.
        if (clean.isNotBlank() && manualSymbols.add(clean)) {
            refreshNow()
        }
    }

    fun refreshNow() {
        viewModelScope.launch { refresh() }
    }

    fun setScannerSymbols(symbols: Collection<String>) {
        val next = symbols
            .map { it.trim().uppercase() }
            .filter { it.isNotBlank() }
            .take(12)
            .toSet()
        // Set equality ignores order, so the same symbols reordered cause no refresh.
        if (next != scannerSymbols) {
            scannerSymbols.clear()
            scannerSymbols.addAll(next)
            refreshNow()
        }
    }

    private fun start() {
        // Refresh once a minute for as long as the view model is alive.
        viewModelScope.launch {
            while (isActive) {
                refresh()
                delay(60_000)
            }
        }
    }

    private suspend fun refresh() {
        try {
            _state.value = _state.value.copy(isLoading = true)
            val symbols = (baseSymbols + manualSymbols + scannerSymbols).distinct()
            val fresh = repository.fetch(symbols)
            // Fresh analyses are merged by symbol: each replaces the earlier one for its symbol,
            // and other symbols' earlier results stay in the state across refreshes.
            _state.value = fresh.copy(
                analyses = _state.value.analyses + fresh.analyses
            )
        } catch (t: Throwable) {
            // Only the loading flag and error change here, so earlier analyses stay visible.
            _state.value = _state.value.copy(isLoading = false, error = t.message ?: "Analysis engine unavailable")
        }
    }
}
