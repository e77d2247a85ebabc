/*
 * Holds an immutable snapshot of quotes, assets, scanner results and refresh status; the default
 * instance starts empty with refreshing already true.
 */
package dk.belrabex.ai.data

data class MarketUiState(
    val quotes: Map<String, MarketQuote> = emptyMap(),
    val availableAssets: List<MarketAsset> = emptyList(),
    val scannerCandidates: List<MarketScannerCandidate> = emptyList(),
    val scannerProgress: Int = 0,
    val scannerTotal: Int = 0,
    val refreshing: Boolean = true,
    val lastError: String? = null,
    val lastRefreshMillis: Long = 0L
)
