/*
 * One simulated holding; stopLoss and takeProfit default to 0.0 when unset.
 */
package dk.belrabex.ai.data

data class PaperPosition(
    val symbol: String,
    val quantity: Double,
    val averageEntry: Double,
    val openedAt: Long,
    val stopLoss: Double = 0.0,
    val takeProfit: Double = 0.0
)
