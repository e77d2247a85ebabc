package dk.belrabex.ai.data

/**
 * The quant, swing and global votes for one symbol, their weights and the weighted decision.
 */
data class EnsembleDecision(
    val symbol: String,
    val buyVotes: Int,
    val sellVotes: Int,
    val waitVotes: Int,
    val quantVote: String,
    val swingVote: String,
    val globalVote: String,
    val summary: String,
    val conflict: Boolean,
    val quantWeight: Double,
    val swingWeight: Double,
    val globalWeight: Double,
    val buyWeight: Double,
    val sellWeight: Double,
    val weightedScore: Double,
    val weightedConfidence: Int,
    val weightedDecision: String,
)
