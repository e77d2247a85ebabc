/*
 * Holds the swing screen's analyses by symbol, with refresh status, last error and refresh time.
 */
package dk.belrabex.ai.data

data class SwingUiState(
    val analyses: Map<String, SwingAnalysis> = emptyMap(),
    val refreshing: Boolean = true,
    val lastError: String? = null,
    val lastRefreshMillis: Long = 0L
)
