package dk.belrabex.ai.data

/**
 * Starts loading with no data; lastRefreshMillis changes on every successful refresh.
 */
data class IntelligenceUiState(
    val analyses: Map<String, MarketAnalysis> = emptyMap(),
    val upcomingEvents: List<EconomicEvent> = emptyList(),
    val news: List<MarketNews> = emptyList(),
    val lastRefreshMillis: Long = 0L,
    val isLoading: Boolean = true,
    val error: String? = null,
)
