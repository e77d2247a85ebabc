/*
 * Immutable value pairing a search term with an asset class, reason and priority.
 */
package dk.belrabex.ai.data

data class MissingMarketSuggestion(
    val searchTerm: String,
    val assetClass: String,
    val reason: String,
    val priority: Int
)
