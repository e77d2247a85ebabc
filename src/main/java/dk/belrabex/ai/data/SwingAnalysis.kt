/*
 * Immutable per-symbol analysis pairing an action and scores with lists of supporting text.
 */
package dk.belrabex.ai.data

data class SwingAnalysis(
    val symbol: String,
    val action: SignalAction,
    val score: Int,
    val confidence: Int,
    val upProbability: Double,
    val horizon: String = "2-5 trading days",
    val reasons: List<String>,
    val risks: List<String>,
    val catalysts: List<String>,
    val generatedAt: Long
)
