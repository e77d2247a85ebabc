/*
 * Immutable per-symbol record of an action with its scores and history; swingConfidence,
 * historicalWinRate and historicalAvgReturnPct may be null.
 */
package dk.belrabex.ai.data

data class OpportunityCandidate(
    val symbol: String,
    val action: SignalAction,
    val opportunityScore: Int,
    val buyScore: Int,
    val confidence: Int,
    val quantScore: Int,
    val swingConfidence: Int?,
    val modelAgreement: Boolean,
    val historicalSamples: Int,
    val historicalWinRate: Double?,
    val historicalAvgReturnPct: Double?,
    val reason: String
)
