package dk.belrabex.ai.data

// ---------------------------------------------------------------------------
// Domain models
// ---------------------------------------------------------------------------

data class MarketQuote(
    val symbol: String,
    val description: String,
    val bid: Double,
    val ask: Double,
    val mid: Double,
    val high: Double,
    val low: Double,
    val changePercent: Double,
    val marketState: String,
    val stale: Boolean,
    val quoteAgeSeconds: Long,
    val timestamp: String,
    val receivedAtMillis: Long = System.currentTimeMillis(),
)
