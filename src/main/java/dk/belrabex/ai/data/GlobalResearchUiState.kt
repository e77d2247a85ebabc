/*
 * Holds one snapshot of global research results plus its refresh status, replaced whole on each
 * update.
 */
package dk.belrabex.ai.data

data class GlobalResearchUiState(
    val marketRegime: String = "",
    val riskLevel: String = "",
    val summary: String = "",
    val events: List<GlobalResearchEvent> = emptyList(),
    val ideas: List<GlobalResearchIdea> = emptyList(),
    val missingMarkets: List<MissingMarketSuggestion> = emptyList(),
    val model: String = "",
    val generatedAt: String = "",
    val sourceCount: Int = 0,
    val tradableUniverseCount: Int = 0,
    val refreshing: Boolean = true,
    val lastError: String? = null,
    val lastRefreshMillis: Long = 0L,
)
