package dk.belrabex.ai.data

/**
 * A simulated paper fill: spread, slippage and fee in percent or USD, and the part of the order
 * that was filled.
 */
data class ExecutionSimulation(
    val symbol: String,
    val side: PaperSide,
    val requestedNotional: Double,
    val filledNotional: Double,
    val fillRatio: Double,
    val spreadPct: Double,
    val slippagePct: Double,
    val effectivePrice: Double,
    val feeUsd: Double,
    val latencyMs: Long,
    val liquidityClass: String,
)
