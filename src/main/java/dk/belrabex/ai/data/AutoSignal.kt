/*
 * One symbol's scored signal with its indicator readings; confidence defaults to 50, and adx and
 * atrPct to zero.
 */
package dk.belrabex.ai.data

data class AutoSignal(
    val symbol: String,
    val action: SignalAction,
    val score: Int,
    val rsi: Double,
    val fastEma: Double,
    val slowEma: Double,
    val reason: String,
    val confidence: Int = 50,
    val adx: Double = 0.0,
    val atrPct: Double = 0.0,
)
