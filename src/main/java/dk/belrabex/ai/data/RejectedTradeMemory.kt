/*
 * Record of one rejected trade: the setup and scores at rejection, the reason, and outcome fields
 * for a later evaluation.
 */
package dk.belrabex.ai.data

/**
 * Outcome fields default to zero and false, so a record can be built from rejection data alone.
 */
data class RejectedTradeMemory(
    val id: String,
    val symbol: String,
    val strategy: String,
    val rejectedAt: Long,
    val entryPrice: Double,
    val score: Int,
    val confidence: Int,
    val regime: String,
    val expectedEdgePct: Double,
    val portfolioRiskScore: Int,
    val reason: String,
    val evaluatedAt: Long = 0L,
    val outcomePrice: Double = 0.0,
    val netOutcomePct: Double = 0.0,
    val wouldHaveWon: Boolean = false
)
