/*
 * Describes one listed asset, and MarketAssetRegistry indexes its type by symbol.
 */
package dk.belrabex.ai.data

data class MarketAsset(
    val symbol: String,
    val description: String,
    val type: String,
    val exchange: String,
)
