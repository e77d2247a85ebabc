/*
 * One executed trade with fee, timestamp and realized profit, defaulting to manual source.
 */
package dk.belrabex.ai.data

data class TradeFill(
    val id: String,
    val symbol: String,
    val side: String,
    val quantity: Double,
    val price: Double,
    val fee: Double,
    val timestamp: Long,
    val realizedPnl: Double = 0.0,
    val source: String = "MANUAL"
)
