/*
 * Holds one asset's expected move: direction, probability, horizon, score and rationale.
 */
package dk.belrabex.ai.data

data class GlobalMarketImpact(
    val symbol: String,
    val direction: String,
    val probability: Int,
    val horizon: String,
    val impactScore: Int,
    val rationale: String
)
