/*
 * Turns each short-horizon analysis, the matching swing analysis and evaluated predictions into a
 * scored OpportunityCandidate, then sorts the candidates. It builds two scores: a direction-free
 * opportunity score and a buy-biased score. History affects them only once five evaluated
 * predictions exist.
 */
package dk.belrabex.ai.data

import kotlin.math.abs

fun buildOpportunities(
    intelligence: IntelligenceUiState,
    swing: SwingUiState,
    trading: TradingUiState
): List<OpportunityCandidate> {
    // Only symbols in intelligence.analyses yield candidates; swing-only symbols are dropped.
    val candidates = intelligence.analyses.values.map { short ->
        val long = swing.analyses[short.symbol]
        // Predictions with evaluatedAt 0 count as unevaluated; with none left, winRate and
        // avgReturn stay null.
        val predictions = trading.predictions.filter { it.symbol == short.symbol && it.evaluatedAt > 0 }
        val winRate = predictions.takeIf { it.isNotEmpty() }?.count { it.correct }?.toDouble()?.div(predictions.size)
        val avgReturn = predictions.takeIf { it.isNotEmpty() }?.map { it.returnPct }?.average()
        // Missing swing data or any HOLD counts as aligned, so conflict needs two opposite
        // non-HOLD actions.
        val alignment = long == null || long.action == SignalAction.HOLD || short.action == SignalAction.HOLD || long.action == short.action
        val conflict = long != null && short.action != SignalAction.HOLD && long.action != SignalAction.HOLD && short.action != long.action

        // Distance from a neutral 50 counts either way; score 70 and confidence 60 give 20*0.75 +
        // 60*0.42 = 40.2.
        var genericScore = abs(short.score - 50) * 0.75 + short.confidence * 0.42
        if (long != null) {
            genericScore += long.confidence * 0.14
            genericScore += if (alignment) 8.0 else -12.0
        }
        // A 60% win rate adds 2.4; average return is clamped to ±2 before weighting.
        if (predictions.size >= 5) {
            genericScore += ((winRate ?: 0.5) - 0.5) * 24.0
            genericScore += (avgReturn ?: 0.0).coerceIn(-2.0, 2.0) * 3.5
        }

        // upProbability is scaled by 100 to match the 0–100 scale of score and confidence.
        var buyScore = short.score * 0.42 + short.upProbability * 100.0 * 0.28 + short.confidence * 0.15
        if (long != null) {
            buyScore += long.upProbability * 100.0 * 0.10
            buyScore += long.confidence * 0.05
        }
        if (short.action == SignalAction.BUY) buyScore += 8.0
        if (long?.action == SignalAction.BUY) buyScore += 5.0
        if (short.action == SignalAction.SELL) buyScore -= 18.0
        if (long?.action == SignalAction.SELL) buyScore -= 12.0
        if (predictions.size >= 5) {
            buyScore += ((winRate ?: 0.5) - 0.5) * 18.0
            buyScore += (avgReturn ?: 0.0).coerceIn(-2.0, 2.0) * 3.0
        }
        // Trend confirmation is evaluated but does not affect the score
        val confirmed = short.oneHour.ema20 > short.oneHour.ema50 &&
            short.fourHour.ema20 > short.fourHour.ema50 &&
            short.upProbability >= 0.51 && short.oneHour.rsi14 < 76.0

        // Outside a conflict the short action passes through; the swing action alone never yields
        // BUY or SELL.
        val action = when {
            conflict -> SignalAction.HOLD
            short.action == SignalAction.BUY -> SignalAction.BUY
            short.action == SignalAction.SELL -> SignalAction.SELL
            else -> SignalAction.HOLD
        }
        OpportunityCandidate(
            symbol = short.symbol,
            action = action,
            opportunityScore = genericScore.toInt().coerceIn(0, 100),
            buyScore = buyScore.toInt().coerceIn(0, 100),
            confidence = short.confidence,
            quantScore = short.score,
            swingConfidence = long?.confidence,
            modelAgreement = alignment,
            historicalSamples = predictions.size,
            historicalWinRate = winRate,
            historicalAvgReturnPct = avgReturn,
            reason = buildString {
                append("Quant ${short.action.name} ${short.confidence}%")
                append(" • buy score ${buyScore.toInt().coerceIn(0, 100)}")
                if (long != null) append(" • Swing ${long.action.name} ${long.confidence}%")
                // Under five samples the text shows progress toward that threshold instead of a
                // win rate.
                if (predictions.size >= 5) append(" • learned ${"%.0f".format((winRate ?: 0.5) * 100)}% (${predictions.size})") else append(" • learning ${predictions.size}/5")
                if (conflict) append(" • models disagree")
            }
        )
    }
    val actionRank = compareBy<OpportunityCandidate> {
        when (it.action) {
            SignalAction.BUY -> 0
            SignalAction.HOLD -> 1
            SignalAction.SELL -> 2
        }
    }
    // BUY ranks before HOLD before SELL, then higher buyScore, then higher opportunityScore; full
    // ties keep input order.
    return candidates.sortedWith(actionRank.thenByDescending { it.buyScore }.thenByDescending { it.opportunityScore })
}
