/*
 * Feeds a swing-analysis state flow by polling a repository every five minutes and on request,
 * across fixed symbols merged with user-added and scanner-supplied ones.
 */
package dk.belrabex.ai.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SwingViewModel : ViewModel() {
    private val repository = SwingIntelligenceRepository()
    private val _state = MutableStateFlow(SwingUiState())
    val state: StateFlow<SwingUiState> = _state
    private val baseSymbols = linkedSetOf("BTCUSD", "ETHUSD", "EURUSD", "XAUUSD", "UKOIL")
    private val manualSymbols = linkedSetOf<String>()
    private val scannerSymbols = linkedSetOf<String>()

    /**
     * The first refresh runs at construction, then repeats every 300,000 ms while the scope lives.
     */
    init { viewModelScope.launch { while (isActive) { refresh(); delay(300_000L) } } }
    fun watchSymbol(symbol: String) {
        val clean = symbol.trim().uppercase()
        // Only a new, non-blank symbol triggers a refresh, and " btc" is stored as "BTC".
        if (clean.isNotBlank() && manualSymbols.add(clean)) refreshNow()
    }
    fun refreshNow() { viewModelScope.launch { refresh() } }

    fun setScannerSymbols(symbols: Collection<String>) {
        // Ten are taken before deduplication, so repeated input can leave fewer than ten symbols.
        val next = symbols
            .map { it.trim().uppercase() }
            .filter { it.isNotBlank() }
            .take(10)
            .toSet()
        // Set equality ignores order, so a reordered list does not refresh.
        if (next != scannerSymbols) {
            scannerSymbols.clear()
            scannerSymbols.addAll(next)
            refreshNow()
        }
    }

    private suspend fun refresh() {
        try {
            _state.value = _state.value.copy(refreshing = true)
            val symbols = (baseSymbols + manualSymbols + scannerSymbols).distinct()
            val fresh = repository.fetch(symbols)
            // Earlier analyses stay for symbols the fetch omits, and fresh entries replace
            // matching keys.
            _state.value = fresh.copy(analyses = _state.value.analyses + fresh.analyses)
        } catch (t: Throwable) {
            // Earlier analyses are kept after a failure.
            _state.value = _state.value.copy(refreshing = false, lastError = t.message ?: "Swing AI unavailable")
        }
    }
}
