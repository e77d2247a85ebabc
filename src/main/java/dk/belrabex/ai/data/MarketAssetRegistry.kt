package dk.belrabex.ai.data

// Cache of asset types keyed by upper-case symbol, so callers can look up a
// symbol's type without re-querying the data source.
object MarketAssetRegistry {

    /**
     * Each update swaps in a whole new map, so readers on other threads see either the old or the
     * new map, never a partial one.
     */
    @Volatile
    private var types: Map<String, String> = emptyMap()

    fun update(assets: List<MarketAsset>) {
        // Duplicate symbols after upper-casing keep the last asset's type.
        types = assets.associate { it.symbol.uppercase() to it.type.lowercase() }
    }

    fun typeOf(symbol: String): String? = types[symbol.uppercase()]
}
