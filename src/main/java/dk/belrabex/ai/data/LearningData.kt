/*
 * Turns indicator snapshots and stored trade memories into regime labels, setup fingerprints,
 * learned confidence corrections and an ensemble trade decision. Regime strings built by
 * detectMarketRegime are split again on '·' by trendPart and volPart, so both sides must keep that
 * separator. Closed memories (closedAt > 0) of the same strategy family feed both the regime-level
 * Bayesian calibration and the similarity-weighted setup learning. The second calibratedConfidence
 * overload adds the setup-learning adjustment, and buildEnsembleDecision scales the quant vote
 * with that adjustment and with lab results. postTradeReview reuses setupFingerprint and the same
 * indicator thresholds to explain a finished trade.
 */
package dk.belrabex.ai.data

import kotlin.math.abs
import kotlin.math.roundToInt

fun detectMarketRegime(a: MarketAnalysis): String {
    val h1 = a.oneHour
    // Trend needs ADX of at least 23 and EMA20 strictly above or below EMA50; equal EMAs fall to
    // RANGE even in a strong trend.
    val trend = when {
        h1.adx14 >= 23.0 && h1.ema20 > h1.ema50 -> "UPTREND"
        h1.adx14 >= 23.0 && h1.ema20 < h1.ema50 -> "DOWNTREND"
        else -> "RANGE"
    }
    val vol = when {
        h1.atrPct >= 1.5 -> "HIGH VOL"
        h1.atrPct <= 0.25 -> "LOW VOL"
        else -> "NORMAL VOL"
    }
    // Produces labels such as "UPTREND · HIGH VOL"; the middle dot is what trendPart and volPart
    // split on.
    return "$trend · $vol"
}
fun learningStats(memories: List<TradeMemory>): LearningStats {
    // Open trades (closedAt of 0 or less) are ignored everywhere, so an empty result returns
    // default stats rather than dividing by zero.
    val closed = memories.filter { it.closedAt > 0 }
    if (closed.isEmpty()) return LearningStats()
    val wins = closed.count { it.won }
    val rapid = closed.filter { it.strategy.startsWith("RAPID") }
    // Only regimes with at least three closed trades can be best; on equal win rates maxByOrNull
    // keeps the first group met.
    val bestRegime = closed.groupBy { it.regime }.filterValues { it.size >= 3 }
        .maxByOrNull { (_, trades) -> trades.count { it.won }.toDouble() / trades.size }
    return LearningStats(
        closedTrades = closed.size,
        wins = wins,
        winRatePct = wins * 100.0 / closed.size,
        avgReturnPct = closed.map { it.returnPct }.average(),
        rapidClosedTrades = rapid.size,
        rapidWinRatePct = if (rapid.isEmpty()) 0.0 else rapid.count { it.won } * 100.0 / rapid.size,
        bestRegime = bestRegime?.key,
        bestRegimeWinRatePct = bestRegime?.let { (_, trades) -> trades.count { it.won } * 100.0 / trades.size } ?: 0.0
    )
}
private fun strategyFamily(strategy: String): String = when {
    strategy.startsWith("RAPID") -> "RAPID"
    strategy.startsWith("AUTO") -> "AUTO"
    else -> strategy.substringBefore('_').ifBlank { "OTHER" }
}
/**
 * A regime without '·' yields the whole string as trend, while volPart then falls back to
 * "UNKNOWN".
 */
private fun trendPart(regime: String): String = regime.substringBefore('·').trim()
private fun volPart(regime: String): String = regime.substringAfter('·', "UNKNOWN").trim()
/**
 * Buckets are half-open from below, e.g. ADX 25.0 is STRONG, not MEDIUM.
 */
private fun adxBucket(v: Double): String = when {
    v < 18.0 -> "WEAK"; v < 25.0 -> "MEDIUM"; v < 35.0 -> "STRONG"; else -> "VERY_STRONG"
}
private fun rsiBucket(v: Double): String = when {
    // RSI 60.0 is still NEUTRAL because that bound uses <=, unlike the other bounds.
    v < 30.0 -> "OVERSOLD"; v < 45.0 -> "LOW"; v <= 60.0 -> "NEUTRAL"; v < 72.0 -> "HIGH"; else -> "STRETCHED"
}
private fun atrBucket(v: Double): String = when {
    v < 0.25 -> "VERY_LOW"; v < 0.75 -> "LOW"; v < 1.5 -> "NORMAL"; v < 3.0 -> "HIGH"; else -> "EXTREME"
}
private fun scoreBucket(v: Int): String = when {
    v < 55 -> "WEAK"; v < 68 -> "MEDIUM"; v < 80 -> "STRONG"; else -> "VERY_STRONG"
}
private fun edgeBucket(v: Double): String = when { v <= 0.0 -> "NO_EDGE"; v < 0.05 -> "THIN_EDGE"; v < 0.15 -> "POSITIVE_EDGE"; else -> "STRONG_EDGE" }
/**
 * Parameters are bucketed so that setups with slightly different numbers share one key, e.g.
 * "AUTO|<cluster>|UPTREND|HIGH VOL|STRONG|NEUTRAL|HIGH|MEDIUM|THIN_EDGE".
 */
fun setupFingerprint(symbol: String, strategy: String, regime: String, score: Int, rsi: Double, adx: Double, atrPct: Double, expectedEdgePct: Double): String =
    listOf(
        strategyFamily(strategy),
        assetRiskCluster(symbol),
        trendPart(regime), volPart(regime),
        adxBucket(adx), rsiBucket(rsi), atrBucket(atrPct), scoreBucket(score), edgeBucket(expectedEdgePct)
    ).joinToString("|")
/**
 * Match weights add up to exactly 1.00 when everything matches; an exact symbol match earns 0.20
 * and replaces the 0.10 for a shared risk cluster.
 */
private fun setupSimilarity(symbol: String, signal: AutoSignal, regime: String, memory: TradeMemory): Double {
    var s = 0.0
    if (memory.symbol.equals(symbol, true)) s += 0.20 else if (assetRiskCluster(memory.symbol) == assetRiskCluster(symbol)) s += 0.10
    if (trendPart(memory.regime) == trendPart(regime)) s += 0.20
    if (volPart(memory.regime) == volPart(regime)) s += 0.12
    if (adxBucket(memory.adx) == adxBucket(signal.adx)) s += 0.15
    if (rsiBucket(memory.rsi) == rsiBucket(signal.rsi)) s += 0.12
    if (scoreBucket(memory.score) == scoreBucket(signal.score)) s += 0.11
    if (atrBucket(memory.atrPct) == atrBucket(signal.atrPct)) s += 0.10
    return s.coerceIn(0.0, 1.0)
}
fun adaptiveSetupLearning(symbol: String, signal: AutoSignal?, regime: String, memories: List<TradeMemory>, rapid: Boolean, currentEdgePct: Double = 0.0): SetupLearning {
    val strategy = if (rapid) "RAPID" else "AUTO"
    // Without a signal there are no indicator values to bucket, so the fingerprint ends in
    // NO_SIGNAL and no learning is done.
    val fp = signal?.let { setupFingerprint(symbol, strategy, regime, it.score, it.rsi, it.adx, it.atrPct, currentEdgePct) } ?: "$strategy|${assetRiskCluster(symbol)}|${trendPart(regime)}|${volPart(regime)}|NO_SIGNAL"
    if (signal == null) return SetupLearning(fp)
    val now = System.currentTimeMillis()
    // Keeps only closed trades of the same family with similarity at least 0.55, ranked by
    // closedAt times similarity so recent close matches come first, capped at 100.
    val scored = memories.asSequence().filter { it.closedAt > 0 && it.strategy.startsWith(if (rapid) "RAPID" else "AUTO") }
        .map { it to setupSimilarity(symbol, signal, regime, it) }
        .filter { it.second >= 0.55 }
        .sortedByDescending { (memory, similarity) -> memory.closedAt * similarity }
        .take(100).toList()
    if (scored.isEmpty()) return SetupLearning(fp)
    val weighted = scored.map { (memory, similarity) ->
        val ageDays = ((now - memory.closedAt).coerceAtLeast(0L)) / 86_400_000.0
        val recency = when { ageDays <= 30.0 -> 1.00; ageDays <= 90.0 -> 0.88; ageDays <= 180.0 -> 0.74; else -> 0.60 }
        memory to similarity * recency
    }
    // The floor keeps the divisions below finite even if every weight were zero.
    val effective = weighted.sumOf { it.second }.coerceAtLeast(0.0001)
    val winRate = weighted.sumOf { (memory, weight) -> if (memory.won) 100.0 * weight else 0.0 } / effective
    val avgReturn = weighted.sumOf { (memory, weight) -> memory.returnPct * weight } / effective
    // Full reliability needs an effective weight of 10; fewer samples shrink the adjustment
    // proportionally.
    val reliability = (effective / 10.0).coerceIn(0.0, 1.0)
    // Example: winRate 60, avgReturn 0.5, effective 8 gives (2 + 3) × 0.8 = 4 points; the result
    // never exceeds ±15.
    val adjustment = (((winRate - 50.0) * 0.20 + avgReturn * 6.0) * reliability).roundToInt().coerceIn(-15, 15)
    val note = "lignende setups n=${scored.size}, effektiv=${"%.1f".format(effective)}, win=${"%.1f".format(winRate)}%, avg=${"%.3f".format(avgReturn)}%, justering=${if (adjustment >= 0) "+" else ""}$adjustment"
    return SetupLearning(fp, scored.size, effective, winRate, avgReturn, reliability, adjustment, note)
}
/**
 * Counts the same regime sample that calibratedConfidence blends, so it never returns more than
 * 80.
 */
fun calibrationSampleCount(regime: String, memories: List<TradeMemory>, rapid: Boolean): Int =
    memories.asSequence()
        .filter { it.closedAt > 0 && it.strategy.startsWith(if (rapid) "RAPID" else "AUTO") && it.regime == regime }
        .sortedByDescending { it.closedAt }.take(80).count()
fun calibratedConfidence(rawConfidence: Int, regime: String, memories: List<TradeMemory>, rapid: Boolean): Int {
    val relevant = memories.asSequence()
        .filter { it.closedAt > 0 && it.strategy.startsWith(if (rapid) "RAPID" else "AUTO") && it.regime == regime }
        .sortedByDescending { it.closedAt }.take(80).toList()
    // Under five regime trades the raw confidence is used unchanged apart from the 1..99 clamp.
    if (relevant.size < 5) return rawConfidence.coerceIn(1, 99)
    val empiricalWinRate = relevant.count { it.won } * 100.0 / relevant.size
    // Bayesisk vaegtning: raa confidence taeller som 8 prior-handler, konkrete udfald overtager gradvist.
    val priorWeight = 8.0
    // Example: raw 70, 12 trades with 6 wins (50%) gives (560 + 600) / 20 = 58.
    return ((rawConfidence * priorWeight + empiricalWinRate * relevant.size) / (priorWeight + relevant.size)).roundToInt().coerceIn(1, 99)
}
/**
 * Combines the regime blend of the other overload with the similar-setup adjustment; the same
 * signal, regime and edge feed adaptiveSetupLearning.
 */
fun calibratedConfidence(rawConfidence: Int, symbol: String, signal: AutoSignal, regime: String, memories: List<TradeMemory>, rapid: Boolean, currentEdgePct: Double = 0.0): Int {
    val relevant = memories.asSequence()
        .filter { it.closedAt > 0 && it.strategy.startsWith(if (rapid) "RAPID" else "AUTO") && it.regime == regime }
        .sortedByDescending { it.closedAt }.take(80).toList()
    var value = rawConfidence.coerceIn(1, 99).toDouble()
    if (relevant.size >= 5) {
        val empiricalWinRate = relevant.count { it.won } * 100.0 / relevant.size
        val priorWeight = 8.0
        value = (rawConfidence * priorWeight + empiricalWinRate * relevant.size) / (priorWeight + relevant.size)
    }
    val learning = adaptiveSetupLearning(symbol, signal, regime, memories, rapid, currentEdgePct)
    // The setup adjustment applies only once at least three effective samples back it, even though
    // reliability already scales it.
    if (learning.effectiveSamples >= 3.0) value += learning.confidenceAdjustment
    return value.roundToInt().coerceIn(1, 99)
}
/**
 * The first value is the stop distance and the second the target distance, as destructured in
 * rapidExpectedNetEdgePct; percent values per symbol.
 */
fun rapidRiskPercents(symbol: String): Pair<Double, Double> = when (symbol) {
    "XAUUSD", "UKOIL" -> 0.35 to 0.60
    "BTCUSD", "ETHUSD" -> 0.45 to 0.75
    else -> 0.25 to 0.45
}
fun spreadPct(q: MarketQuote): Double =
    if (q.mid > 0.0) (q.ask - q.bid).coerceAtLeast(0.0) / q.mid * 100.0 else 99.0
fun rapidExpectedNetEdgePct(symbol: String, q: MarketQuote, calibratedConfidence: Int): Double {
    val (sl, tp) = rapidRiskPercents(symbol)
    val p = (calibratedConfidence / 100.0).coerceIn(0.01, 0.99)
    val feeAndSlipDrag = 0.20
    // Example: BTCUSD at confidence 60 gives 0.45 − 0.18 − 0.20 = 0.07% before spread is
    // subtracted.
    return p * tp - (1.0 - p) * sl - feeAndSlipDrag - spreadPct(q)
}

private fun directionalVote(action: SignalAction?): String = when (action) {
    SignalAction.BUY -> "BUY"
    SignalAction.SELL -> "SELL"
    else -> "WAIT"
}

/**
 * Branch order matters: fewer than six lab trades is neutral, passing labs boost, and failing labs
 * with poor profit factor or loss are cut hardest.
 */
private fun labWeightFactor(lab: StrategyLabResult?): Double = when {
    lab == null || lab.trades < 6 -> 1.0
    lab.passed && lab.profitFactor >= 1.20 && lab.netReturnPct > 0.0 -> 1.12
    lab.passed -> 1.05
    lab.profitFactor < 0.80 || lab.netReturnPct < -2.0 -> 0.55
    !lab.passed -> 0.75
    else -> 1.0
}

fun buildEnsembleDecision(
    symbol: String,
    quant: AutoSignal?,
    swing: SwingAnalysis?,
    globalIdea: GlobalResearchIdea?,
    calibratedQuantConfidence: Int? = null,
    setupLearning: SetupLearning? = null,
    lab: StrategyLabResult? = null
): EnsembleDecision {
    val quantVote = directionalVote(quant?.action)
    val swingVote = directionalVote(swing?.action)
    // Stance text is matched case-insensitively; anything unrecognised, or no idea at all, counts
    // as WAIT.
    val globalVote = when (globalIdea?.stance?.uppercase()) {
        "BUY", "LONG", "BULLISH" -> "BUY"
        "SELL", "SHORT", "BEARISH" -> "SELL"
        else -> "WAIT"
    }
    val votes = listOf(quantVote, swingVote, globalVote)
    val buyVotes = votes.count { it == "BUY" }
    val sellVotes = votes.count { it == "SELL" }
    val waitVotes = 3 - buyVotes - sellVotes

    // Adjustment of ±15 maps to 1.30 or 0.70 before clamping, so the boost tops out at 1.15 while
    // the penalty can reach 0.70.
    val setupFactor = setupLearning?.let { (1.0 + it.confidenceAdjustment / 50.0).coerceIn(0.70, 1.15) } ?: 1.0
    // A calibrated value, when given, replaces the signal's own confidence.
    val quantConfidence = (calibratedQuantConfidence ?: quant?.confidence ?: 0).coerceIn(0, 100)
    val quantWeight = if (quantVote == "WAIT") 0.0 else (quantConfidence / 100.0) * setupFactor * labWeightFactor(lab)
    val swingWeight = if (swingVote == "WAIT") 0.0 else ((swing?.confidence ?: 0).coerceIn(0, 100) / 100.0) * 0.88
    // Global research is discounted relative to quant and swing.
    val globalWeight = if (globalVote == "WAIT") 0.0 else ((globalIdea?.confidence ?: 0).coerceIn(0, 100) / 100.0) * 0.78

    val buyWeight = (if (quantVote == "BUY") quantWeight else 0.0) + (if (swingVote == "BUY") swingWeight else 0.0) + (if (globalVote == "BUY") globalWeight else 0.0)
    val sellWeight = (if (quantVote == "SELL") quantWeight else 0.0) + (if (swingVote == "SELL") swingWeight else 0.0) + (if (globalVote == "SELL") globalWeight else 0.0)
    val totalWeight = buyWeight + sellWeight
    // Score runs from −1 (all sell weight) to +1 (all buy weight); near-zero total weight scores 0
    // to avoid dividing by zero.
    val weightedScore = if (totalWeight <= 0.0001) 0.0 else ((buyWeight - sellWeight) / totalWeight).coerceIn(-1.0, 1.0)
    val weightedConfidence = (abs(weightedScore) * 100.0).roundToInt().coerceIn(0, 100)
    // Example: buy 0.60 and sell 0.20 give score 0.50, passing both the 0.22 score and 0.45 weight
    // gates, so BUY at 50%.
    val weightedDecision = when {
        totalWeight < 0.35 -> "WAIT"
        weightedScore >= 0.22 && buyWeight >= 0.45 -> "BUY"
        weightedScore <= -0.22 && sellWeight >= 0.45 -> "SELL"
        else -> "WAIT"
    }
    // Conflict is flagged independently of the decision, when both sides carry substantial weight.
    val conflict = buyWeight >= 0.55 && sellWeight >= 0.55
    val summary = "Quant $quantVote(${(quantWeight*100).roundToInt()}) · Swing $swingVote(${(swingWeight*100).roundToInt()}) · Global $globalVote(${(globalWeight*100).roundToInt()}) → $weightedDecision ${weightedConfidence}%"
    return EnsembleDecision(symbol, buyVotes, sellVotes, waitVotes, quantVote, swingVote, globalVote, summary, conflict, quantWeight, swingWeight, globalWeight, buyWeight, sellWeight, weightedScore, weightedConfidence, weightedDecision)
}

fun postTradeReview(memory: TradeMemory, exitSource: String, returnPct: Double): String {
    // A return of exactly zero is reported as LOSS and gets the losing-trade lessons.
    val outcome = if (returnPct > 0.0) "WIN" else "LOSS"
    val trendQuality = when {
        memory.adx >= 25.0 -> "strong trend"
        memory.adx < 18.0 -> "weak/range-like trend"
        else -> "moderate trend"
    }
    val rsiQuality = when {
        memory.rsi >= 72.0 -> "stretched RSI"
        memory.rsi <= 30.0 -> "depressed RSI"
        else -> "neutral RSI zone"
    }
    val edgeQuality = when {
        memory.expectedEdgePct > 0.10 -> "estimated edge was clearly positive"
        memory.expectedEdgePct > 0.0 -> "estimated edge was only slightly positive"
        else -> "estimated edge was non-positive"
    }
    val fingerprint = setupFingerprint(memory.symbol, memory.strategy, memory.regime, memory.score, memory.rsi, memory.adx, memory.atrPct, memory.expectedEdgePct)
    // Exit source is matched by substring in this order, so a source containing both TARGET and
    // STOP counts as a target.
    val exitLesson = when {
        exitSource.contains("TARGET") -> "target reached"
        exitSource.contains("STOP") -> "stop-loss reached"
        exitSource.contains("SIGNAL") -> "model exit before stop/target"
        else -> "manual/other exit"
    }
    // The first matching lesson wins; losing trades with weak trend are explained by trend before
    // edge.
    val lesson = when {
        returnPct <= 0.0 && memory.adx < 18.0 -> "Similar entries deserve less weight when trend strength is weak."
        returnPct <= 0.0 && memory.expectedEdgePct > 0.0 -> "The pre-trade edge estimate was too optimistic for this setup; compare spread, volatility and regime before repeating it."
        returnPct > 0.0 && memory.adx >= 25.0 -> "This setup benefited from strong trend confirmation; similar fingerprints can earn more weight only after repeated results."
        returnPct > 0.0 -> "The setup worked, but one result is not enough to raise future confidence by itself."
        else -> "Do not generalize from one trade; combine this with similar setup outcomes."
    }
    return "$outcome ${"%.3f".format(returnPct)}% | fingerprint=$fingerprint | ${memory.strategy} | ${memory.regime} | entryScore=${memory.score} rawConf=${memory.rawConfidence}% calibrated=${memory.calibratedConfidence}% | RSI=${"%.1f".format(memory.rsi)} ADX=${"%.1f".format(memory.adx)} ATR=${"%.2f".format(memory.atrPct)}% | $trendQuality; $rsiQuality; $edgeQuality | exit=$exitLesson. $lesson"
}
