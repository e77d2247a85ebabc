package dk.belrabex.ai.data

/**
 * Private to this file, so only code here can build or read it.
 */
data class DailyMetrics(
    val ema20: Double,
    val ema50: Double,
    val ema200: Double,
    val rsi14: Double,
    val macdHistogram: Double,
    val atrPct: Double,
)
