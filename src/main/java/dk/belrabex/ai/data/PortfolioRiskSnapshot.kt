/*
 * Portfolio concentration risk summary; the defaults describe an unblocked portfolio with zero
 * exposure and risk score, no dominant cluster and no correlations.
 */
package dk.belrabex.ai.data

data class PortfolioRiskSnapshot(
    val grossExposurePct: Double = 0.0,
    val maxClusterExposurePct: Double = 0.0,
    val correlatedExposurePct: Double = 0.0,
    val riskScore: Int = 0,
    val blocked: Boolean = false,
    val reason: String = "Ingen koncentrationsrisiko registreret",
    val dominantCluster: String = "NONE",
    val pairwiseCorrelations: Map<String, Double> = emptyMap()
)
