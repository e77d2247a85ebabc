/*
 * Immutable record of one research opportunity, filled from the JSON "opportunities" array by
 * GlobalResearchRepository.
 */
package dk.belrabex.ai.data

data class GlobalResearchIdea(
    val symbol: String,
    val stance: String,
    val confidence: Int,
    val horizon: String,
    val thesis: String,
    val catalyst: String,
    val invalidation: String,
    val quantConfirmationRequired: Boolean,
)
