/*
 * Learned results for setups sharing one fingerprint, from sample counts and win rate to a
 * confidence adjustment.
 */
package dk.belrabex.ai.data

/**
 * Defaults describe a fingerprint with no samples, and the Danish note says no similar completed
 * setups exist yet.
 */
data class SetupLearning(
    val fingerprint: String,
    val sampleCount: Int = 0,
    val effectiveSamples: Double = 0.0,
    val winRatePct: Double = 0.0,
    val avgReturnPct: Double = 0.0,
    val reliability: Double = 0.0,
    val confidenceAdjustment: Int = 0,
    val note: String = "Ingen lignende afsluttede setups endnu"
)
