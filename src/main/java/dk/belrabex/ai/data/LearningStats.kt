/*
 * Summarises closed-trade outcomes: win counts and rates, average return, rapid-trade figures and
 * the best regime.
 */
package dk.belrabex.ai.data

data class LearningStats(
    val closedTrades: Int = 0,
    val wins: Int = 0,
    val winRatePct: Double = 0.0,
    val avgReturnPct: Double = 0.0,
    val rapidClosedTrades: Int = 0,
    val rapidWinRatePct: Double = 0.0,
    val bestRegime: String? = null,
    val bestRegimeWinRatePct: Double = 0.0
)
