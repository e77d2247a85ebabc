/*
 * Immutable data record for one trade, holding entry price, size, indicator readings and
 * confidence scores alongside outcome fields.
 */
package dk.belrabex.ai.data

data class TradeMemory(
    val id: String,
    val symbol: String,
    val strategy: String,
    val regime: String,
    val entryPrice: Double,
    val quantity: Double,
    val openedAt: Long,
    val score: Int,
    val rawConfidence: Int,
    val calibratedConfidence: Int,
    val rsi: Double,
    val adx: Double,
    val atrPct: Double,
    val spreadPct: Double,
    val expectedEdgePct: Double,
    val reason: String,
    val closedAt: Long = 0L,
    val exitPrice: Double = 0.0,
    val realizedPnl: Double = 0.0,
    val returnPct: Double = 0.0,
    val won: Boolean = false,
    val exitSource: String = "",
    val review: String = "",
)
