package dk.belrabex.ai.data

/**
 * The daily-candle indicators the swing analysis scores.
 */
data class DailyMetrics(
    val ema20: Double,
    val ema50: Double,
    val ema200: Double,
    val rsi14: Double,
    val macdHistogram: Double,
    val atrPct: Double,
)
