/*
 * Summary counts for rejected trades, with every figure defaulting to zero.
 */
package dk.belrabex.ai.data

data class RejectedTradeStats(
    val total: Int = 0,
    val evaluated: Int = 0,
    val correctAvoidances: Int = 0,
    val missedWinners: Int = 0,
    val avoidanceAccuracyPct: Double = 0.0
)
