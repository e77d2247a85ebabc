/*
 * Keeps a market screen's state in one StateFlow, fed by two loops that start when the view model
 * is built. After the asset list loads, a child coroutine scans eight assets each second and ranks
 * scanner candidates from the cached quotes. Meanwhile the parent loop refreshes the watched
 * symbols about once a second. Every write copies the latest state value and changes only its own
 * fields, so the two loops and refreshNow keep each other's results.
 */
package dk.belrabex.ai.data

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MarketViewModel : ViewModel() {
    private val repository = MarketRepository()

    private val _state = MutableStateFlow(MarketUiState())
    val state: StateFlow<MarketUiState> = _state

    /**
     * The set keeps insertion order and rejects duplicates, and watchSymbol uses the result of add
     * to skip refetching a symbol it already watches.
     */
    private val watchedSymbols = linkedSetOf(
        "BTCUSD", "ETHUSD", "EURUSD", "XAUUSD", "UKOIL"
    )
    private val scannerCache = linkedMapOf<String, MarketQuote>()
    private var scannerCursor = 0
    /**
     * Holds the distinct symbols fetched during the current lap of the asset ring, and its size is
     * published as scannerProgress.
     */
    private var scanCycleSeen = linkedSetOf<String>()

    init {
        startPolling()
    }

    fun watchSymbol(symbol: String) {
        // Trimming and uppercasing make " btcusd" and "BTCUSD" the same entry.
        val normalized = symbol.trim().uppercase()
        if (normalized.isBlank()) return
        if (watchedSymbols.add(normalized)) {
            // Refresh quickly after adding a new watched symbol.
            viewModelScope.launch { refreshWatched() }
        }
    }

    private fun startPolling() {
        viewModelScope.launch {
            // The scanner starts only after this returns; if loading fails, availableAssets stays
            // empty and scanNextBatch returns at once every second, because nothing calls
            // loadAssets again.
            loadAssets()
            launch {
                while (isActive) {
                    scanNextBatch()
                    delay(1_000)
                }
            }
            while (isActive) {
                val started = System.currentTimeMillis()
                refreshWatched()
                val elapsed = System.currentTimeMillis() - started
                // A refresh that takes 300 ms waits 700 ms, and one that takes 1,200 ms still
                // waits 100 ms.
                delay((1_000L - elapsed).coerceAtLeast(100L))
            }
        }
    }

    fun refreshNow() {
        viewModelScope.launch { refreshWatched() }
    }

    private suspend fun loadAssets() {
        runCatching { repository.fetchAssets() }
            .onSuccess { assets ->
                MarketAssetRegistry.update(assets)
                _state.value = _state.value.copy(availableAssets = assets, scannerProgress = 0, scannerTotal = assets.size)
            }
            .onFailure {
                _state.value = _state.value.copy(lastError = it.message ?: "Asset list unavailable")
            }
    }

    private suspend fun refreshWatched() {
        runCatching { repository.fetchAll(watchedSymbols.toList()) }
            .onSuccess { quotes ->
                val map = _state.value.quotes.toMutableMap()
                // Merging keeps quotes this fetch left out, including ones the scanner added.
                quotes.forEach { map[it.symbol] = it }
                _state.value = _state.value.copy(quotes = map, lastError = null, lastRefreshMillis = System.currentTimeMillis())
            }
            .onFailure {
                _state.value = _state.value.copy(lastError = it.message ?: "Market feed unavailable")
            }
    }

    private suspend fun scanNextBatch() {
        val assets = _state.value.availableAssets
        if (assets.isEmpty()) return
        val batchSize = 8.coerceAtMost(assets.size)
        // Walk the asset list in a ring so every asset gets scanned in turn.
        val batch = buildList {
            for (offset in 0 until batchSize) {
                add(assets[(scannerCursor + offset) % assets.size])
            }
        }
        // With 20 assets and the cursor at 16, the batch takes indices 16 to 19 and then 0 to 3,
        // and the cursor moves to 4.
        scannerCursor = (scannerCursor + batchSize) % assets.size
        // Progress resets once every asset has been seen, so scannerProgress climbs from zero again
        // each lap of the ring.
        if (scanCycleSeen.size >= assets.size) scanCycleSeen.clear()

        // fetchAll leaves out symbols that fail, so a failed fetch only shortens the batch and the
        // scanner loop keeps running.
        val quotes = repository.fetchAll(batch.map { it.symbol })
        val assetMap = batch.associateBy { it.symbol }
        val existing = _state.value.quotes.toMutableMap()
        quotes.forEach { scanCycleSeen.add(it.symbol) }
        quotes.filter { it.mid.isFinite() && it.mid > 0.0 && hasValidPaperPrice(it) }.forEach {
            scannerCache[it.symbol] = it
            scanCycleSeen.add(it.symbol)
            existing[it.symbol] = it
        }
        // Cached symbols that left the asset list are pruned only once the cache grows 30 past the
        // list size.
        if (scannerCache.size > assets.size + 30) {
            val keep = assets.map { it.symbol }.toHashSet()
            scannerCache.keys.removeAll { it !in keep }
        }
        val candidates = scannerCache.values.mapNotNull { quote ->
            if (!hasValidPaperPrice(quote) || !quote.mid.isFinite() || quote.mid <= 0.0) return@mapNotNull null
            // Cached quotes from earlier batches are not in assetMap, so the full list is
            // searched.
            val asset = assetMap[quote.symbol] ?: assets.firstOrNull { it.symbol == quote.symbol }
            val change = quote.changePercent
            val spreadPercent = if (quote.mid > 0.0) ((quote.ask - quote.bid).coerceAtLeast(0.0) / quote.mid) * 100.0 else 99.0
            val rangeLocation = if (quote.high > quote.low && quote.mid in quote.low..quote.high) {
                ((quote.mid - quote.low) / (quote.high - quote.low)).coerceIn(0.0, 1.0)
            } else 0.5
            // For a change of 2%, a mid at 75% of the day's range and a 0.01% spread: 50 + 8.4 +
            // 6.5 − 7 = 57.9, which truncates to 57; gains above 15% lose up to 20 points.
            val score = (50.0 + (change.coerceIn(-8.0, 8.0) * 4.2) + ((rangeLocation - 0.5) * 26.0) - (spreadPercent * 700.0).coerceAtMost(25.0) - if (change > 15.0) (change - 15.0).coerceAtMost(20.0) else 0.0).toInt().coerceIn(0, 100)
            // Candidates scoring under 48, or down more than 1.5%, are dropped. The rest are
            // sorted by score and then by change, and only the top 24 are kept.
            if (score < 48 || change < -1.5) return@mapNotNull null
            MarketScannerCandidate(quote.symbol, asset?.description ?: quote.description, asset?.type ?: "Other", quote.mid, change, score, quote.receivedAtMillis)
        }.sortedWith(compareByDescending<MarketScannerCandidate> { it.score }.thenByDescending { it.changePercent }).take(24)
        _state.value = _state.value.copy(quotes = existing, scannerCandidates = candidates, scannerProgress = scanCycleSeen.size.coerceAtMost(assets.size), scannerTotal = assets.size, lastRefreshMillis = System.currentTimeMillis())
    }
}
