/*
 * Simulates paper fills, measures portfolio concentration and correlation risk, records and scores
 * rejected trades, and backtests a trend-following rule out of sample. simulatePaperExecution
 * turns a quote and a notional into slippage, fill ratio, fee and latency based on a liquidity
 * tier. portfolioRiskSnapshot groups exposure with assetRiskCluster and correlates candle returns,
 * falling back to cluster constants when history is short. Rejected trades pass through
 * rememberRejectedTrade, then evaluateRejectedTrades once a horizon has elapsed, then
 * rejectedTradeStats. runStrategyLab uses seededEma, simpleRsi and fixed risk/reward percentages.
 * Every function is top-level, and the list functions return new lists.
 */
package dk.belrabex.ai.data

import java.util.UUID
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * DEEP is an exact symbol set. USDT pairs other than BTCUSDT and ETHUSDT are THIN. Everything
 * else, including BTCUSDT, is NORMAL.
 */
private fun liquidityClass(symbol: String): String = when {
    symbol in setOf("BTCUSD","ETHUSD","EURUSD","GBPUSD","USDJPY","XAUUSD","UKOIL") -> "DEEP"
    symbol.endsWith("USDT") && symbol !in setOf("BTCUSDT","ETHUSDT") -> "THIN"
    else -> "NORMAL"
}

fun simulatePaperExecution(
    symbol: String,
    quote: MarketQuote,
    requestedNotional: Double,
    side: PaperSide,
    atrPct: Double = 0.0
): ExecutionSimulation {
    // A negative spread is clamped to zero, so it cannot lower slippage or latency.
    val spread = spreadPct(quote).coerceAtLeast(0.0)
    val liquidity = liquidityClass(symbol)
    val baseSlippage = when (liquidity) {
        "DEEP" -> 0.005
        "THIN" -> 0.030
        else -> 0.012
    }
    // ATR is capped at 8%, so this term adds at most 0.064 percentage points.
    val volatilitySlippage = atrPct.coerceIn(0.0, 8.0) * 0.008
    // Spread is capped at 2%, so this term adds at most 0.44 percentage points.
    val spreadSlippage = spread.coerceAtMost(2.0) * 0.22
    val sizeSlippage = when {
        requestedNotional >= 100_000 -> 0.12
        requestedNotional >= 25_000 -> 0.06
        requestedNotional >= 10_000 -> 0.025
        else -> 0.0
    }
    // All terms are percentages. Example: a NORMAL symbol with atrPct 2, spread 0.5 and notional
    // 30,000 gives 0.012+0.016+0.11+0.06 = 0.198%. The largest possible raw sum is 0.654, so the
    // 0.60 cap can bind.
    val slippage = (baseSlippage + volatilitySlippage + spreadSlippage + sizeSlippage).coerceIn(0.0, 0.60)
    // Spread tiers are tested before size tiers, so a wide spread overrides size. For example,
    // spread 1.6 with notional 200,000 fills 0.70, not 0.75.
    val fillRatio = when {
        spread >= 2.0 -> 0.50
        spread >= 1.5 -> 0.70
        spread >= 1.2 -> 0.85
        requestedNotional >= 100_000 -> 0.75
        requestedNotional >= 25_000 -> 0.90
        else -> 1.0
    }
    // A negative request fills nothing, but requestedNotional is still reported unchanged.
    val filledNotional = requestedNotional.coerceAtLeast(0.0) * fillRatio
    val reference = if (side == PaperSide.BUY) quote.ask else quote.bid
    // BUY pays above the ask and SELL receives below the bid. Example: ask 100 with 0.198%
    // slippage gives 100.198.
    val effective = if (side == PaperSide.BUY) reference * (1.0 + slippage / 100.0) else reference * (1.0 - slippage / 100.0)
    // Latency is a tier base plus 150 ms per spread percentage point, capped at 600. Example:
    // NORMAL with spread 0.5 gives 240+75 = 315 ms.
    val latency = when (liquidity) {
        "DEEP" -> 140L
        "THIN" -> 420L
        else -> 240L
    } + (spread * 150.0).toLong().coerceAtMost(600L)
    // The fee is 0.1% of the filled notional, not the requested one.
    return ExecutionSimulation(
        symbol = symbol,
        side = side,
        requestedNotional = requestedNotional,
        filledNotional = filledNotional,
        fillRatio = fillRatio,
        spreadPct = spread,
        slippagePct = slippage,
        effectivePrice = effective,
        feeUsd = filledNotional * 0.001,
        latencyMs = latency,
        liquidityClass = liquidity
    )
}

/**
 * Registry type substrings are checked first, in this order, and the match is case-sensitive. A
 * commodity that is neither metal nor energy falls through to the index test and then to the
 * symbol heuristics below.
 */
fun assetRiskCluster(symbol: String): String {
    val type = MarketAssetRegistry.typeOf(symbol).orEmpty()
    return when {
        type.contains("stock") || type.contains("equity") || type.contains("etf") -> "EQUITY"
        type.contains("crypto") -> "CRYPTO"
        type.contains("forex") || type.contains("fx") -> "FX"
        type.contains("commodity") && (symbol.contains("XAU") || symbol.contains("XAG")) -> "METALS"
        type.contains("commodity") && (symbol.contains("OIL") || symbol.contains("WTI") || symbol.contains("BRENT")) -> "ENERGY"
        type.contains("index") -> "INDEX"
        symbol in setOf("BTCUSD","ETHUSD","SOLUSD","BTCUSDT","ETHUSDT","SOLUSDT") -> "CRYPTO"
        symbol.contains("XAU") || symbol.contains("XAG") -> "METALS"
        symbol.contains("OIL") || symbol.contains("WTI") || symbol.contains("BRENT") -> "ENERGY"
        // This only catches six-letter symbols not already matched above; for example, XAUUSD
        // becomes METALS earlier.
        symbol.length == 6 && (symbol.endsWith("USD") || symbol.endsWith("EUR") || symbol.endsWith("GBP") || symbol.endsWith("JPY")) -> "FX"
        else -> "OTHER"
    }
}

private fun closeReturns(analysis: MarketAnalysis?): List<Double> {
    // Invalid closes are removed before pairing, so a gap joins its neighbours instead of
    // producing a zero return. Only the latest 80 returns are kept.
    val closes = analysis?.candles?.map { it.close }?.filter { it.isFinite() && it > 0.0 }.orEmpty()
    return closes.zipWithNext { a, b -> if (a > 0.0) b / a - 1.0 else 0.0 }.takeLast(80)
}

/**
 * Both series are aligned on their most recent n values. The function returns null when there are
 * fewer than 20 points or either series is constant, and the caller then uses the fallback.
 */
private fun pearson(a: List<Double>, b: List<Double>): Double? {
    val n = minOf(a.size, b.size)
    if (n < 20) return null
    val x = a.takeLast(n)
    val y = b.takeLast(n)
    val mx = x.average()
    val my = y.average()
    var numerator = 0.0
    var dx = 0.0
    var dy = 0.0
    for (i in 0 until n) {
        val ax = x[i] - mx
        val by = y[i] - my
        numerator += ax * by
        dx += ax * ax
        dy += by * by
    }
    if (dx <= 0.0 || dy <= 0.0) return null
    return (numerator / sqrt(dx * dy)).coerceIn(-1.0, 1.0)
}

/**
 * Only the crypto-crypto value of 0.82 reaches the 0.70 correlated threshold. A shared non-crypto
 * cluster gives 0.68, which stays below it.
 */
private fun fallbackCorrelation(a: String, b: String): Double = when {
    a == b -> 1.0
    assetRiskCluster(a) == "CRYPTO" && assetRiskCluster(b) == "CRYPTO" -> 0.82
    assetRiskCluster(a) == assetRiskCluster(b) -> 0.68
    else -> 0.18
}

fun portfolioRiskSnapshot(
    positions: Map<String, PaperPosition>,
    quotes: Map<String, MarketQuote>,
    analyses: Map<String, MarketAnalysis>,
    equity: Double,
    candidateSymbol: String? = null,
    candidateNotional: Double = 0.0
): PortfolioRiskSnapshot {
    // Non-positive equity returns a blocked snapshot with score 100.
    if (equity <= 0.0) return PortfolioRiskSnapshot(0.0, 0.0, 0.0, 100, true, "Ugyldig kontoværdi")
    // Exposure is valued at the quote mid, or at average entry when no quote exists. Quantity is
    // used as is, so a negative quantity lowers the sums.
    val exposure = positions.mapValues { (symbol, position) -> position.quantity * (quotes[symbol]?.mid ?: position.averageEntry) }.toMutableMap()
    // The candidate adds to an existing position in the same symbol or creates a new entry.
    if (candidateSymbol != null && candidateNotional > 0.0) exposure[candidateSymbol] = (exposure[candidateSymbol] ?: 0.0) + candidateNotional
    val gross = exposure.values.sum() / equity * 100.0
    val clusters = exposure.entries.groupBy { assetRiskCluster(it.key) }
    val clusterExposure = clusters.mapValues { (_, rows) -> rows.sumOf { it.value } / equity * 100.0 }
    val dominantCluster = clusterExposure.maxByOrNull { it.value }
    val correlations = linkedMapOf<String, Double>()
    // Each unordered pair is computed once and keyed "A/B" in map order, so lookups must try both
    // orders.
    val symbols = exposure.keys.toList()
    for (i in symbols.indices) {
        for (j in i + 1 until symbols.size) {
            val a = symbols[i]
            val b = symbols[j]
            val corr = pearson(closeReturns(analyses[a]), closeReturns(analyses[b])) ?: fallbackCorrelation(a, b)
            correlations["$a/$b"] = corr
        }
    }
    // With a candidate, this sums the candidate plus every symbol whose absolute correlation with
    // it is at least 0.70. Without one, it is the largest cluster share.
    val correlatedExposure = if (candidateSymbol != null) {
        val relatedNotional = exposure.filterKeys { other ->
            other == candidateSymbol || abs(correlations["$candidateSymbol/$other"] ?: correlations["$other/$candidateSymbol"] ?: fallbackCorrelation(candidateSymbol, other)) >= 0.70
        }.values.sum()
        relatedNotional / equity * 100.0
    } else {
        clusterExposure.values.maxOrNull() ?: 0.0
    }
    // Example: gross 40, dominant cluster 30 and correlated 30 give 12+13.5+7.5 = 33.
    val score = (gross * 0.30 + (dominantCluster?.value ?: 0.0) * 0.45 + correlatedExposure * 0.25).toInt().coerceIn(0, 100)
    val blocked = gross > 80.0 || (dominantCluster?.value ?: 0.0) > 45.0 || correlatedExposure > 55.0
    // The reason names the first breached limit in the same order as the blocked test. A score of
    // at least 55 produces a warning without blocking.
    val reason = when {
        gross > 80.0 -> "Samlet markedseksponering ${"%.1f".format(gross)}% er for høj"
        (dominantCluster?.value ?: 0.0) > 45.0 -> "${dominantCluster?.key ?: "Cluster"} fylder ${"%.1f".format(dominantCluster?.value ?: 0.0)}% af kontoen"
        correlatedExposure > 55.0 -> "For stor korreleret eksponering (${"%.1f".format(correlatedExposure)}%)"
        score >= 55 -> "Forhøjet porteføljerisiko; nye handler kræver stærkere edge"
        else -> "Porteføljerisiko inden for grænserne"
    }
    return PortfolioRiskSnapshot(gross, dominantCluster?.value ?: 0.0, correlatedExposure, score, blocked, reason, dominantCluster?.key ?: "NONE", correlations)
}

fun evaluateRejectedTrades(
    rows: List<RejectedTradeMemory>,
    quotes: Map<String, MarketQuote>,
    now: Long = System.currentTimeMillis()
): List<RejectedTradeMemory> = rows.map { item ->
    if (item.evaluatedAt > 0L) return@map item
    val horizonMs = if (item.strategy.startsWith("RAPID")) 30 * 60_000L else 60 * 60_000L
    // Rows still inside the horizon, or with no usable quote or entry price, stay pending and are
    // retried on a later call.
    if (now - item.rejectedAt < horizonMs) return@map item
    val quote = quotes[item.symbol]
    if (quote == null || !hasValidPaperPrice(quote) || item.entryPrice <= 0.0) return@map item
    // The outcome is measured as a long move. Example: entry 100, mid 101 and spread 0.1 give
    // 1.0−0.3 = 0.7, so wouldHaveWon is true.
    val gross = (quote.mid / item.entryPrice - 1.0) * 100.0
    val cost = spreadPct(quote) + 0.20
    val net = gross - cost
    item.copy(evaluatedAt = now, outcomePrice = quote.mid, netOutcomePct = net, wouldHaveWon = net > 0.0)
}

/**
 * Accuracy is the share of evaluated rows that would have lost. It is 0 when nothing has been
 * evaluated yet.
 */
fun rejectedTradeStats(rows: List<RejectedTradeMemory>): RejectedTradeStats {
    val evaluated = rows.filter { it.evaluatedAt > 0L }
    val avoided = evaluated.count { !it.wouldHaveWon }
    val missed = evaluated.count { it.wouldHaveWon }
    return RejectedTradeStats(
        total = rows.size,
        evaluated = evaluated.size,
        correctAvoidances = avoided,
        missedWinners = missed,
        avoidanceAccuracyPct = if (evaluated.isEmpty()) 0.0 else avoided * 100.0 / evaluated.size
    )
}

fun rememberRejectedTrade(
    existing: List<RejectedTradeMemory>,
    symbol: String,
    strategy: String,
    quote: MarketQuote,
    signal: AutoSignal?,
    regime: String,
    edgePct: Double,
    portfolioRiskScore: Int,
    reason: String,
    now: Long = System.currentTimeMillis()
): List<RejectedTradeMemory> {
    // The same symbol and reason within five minutes counts as a repeat, whatever the strategy.
    val duplicate = existing.any { it.symbol == symbol && it.reason == reason && now - it.rejectedAt < 5 * 60_000L }
    if (duplicate) return existing
    val item = RejectedTradeMemory(
        id = UUID.randomUUID().toString(),
        symbol = symbol,
        strategy = strategy,
        rejectedAt = now,
        entryPrice = quote.mid,
        score = signal?.score ?: 50,
        confidence = signal?.confidence ?: 50,
        regime = regime,
        expectedEdgePct = edgePct,
        portfolioRiskScore = portfolioRiskScore,
        reason = reason
    )
    // The newest entry goes first, and the list is capped at 1000 rows.
    return listOf(item) + existing.take(999)
}

/**
 * The EMA is seeded with the first value rather than an average, so the result depends on where
 * the window starts. An empty input returns 0.
 */
private fun seededEma(values: List<Double>, period: Int): Double {
    if (values.isEmpty()) return 0.0
    val k = 2.0 / (period + 1.0)
    var ema = values.first()
    values.drop(1).forEach { ema = (it * k) + ((1.0 - k) * ema) }
    return ema
}

/**
 * Raw gains and losses are summed over the whole window without smoothing. A window with no
 * losses, even a flat one, returns 100.
 */
private fun simpleRsi(values: List<Double>): Double {
    if (values.size < 2) return 50.0
    var gains = 0.0
    var losses = 0.0
    values.zipWithNext().forEach { (a,b) -> val d = b-a; if (d>0) gains+=d else losses-=d }
    if (losses == 0.0) return 100.0
    val rs = gains / losses
    return 100.0 - (100.0 / (1.0 + rs))
}

/**
 * The pair is (stop %, target %). Rapid mode delegates to rapidRiskPercents.
 */
fun strategyRiskPercents(symbol: String, rapid: Boolean): Pair<Double,Double> {
    if (rapid) return rapidRiskPercents(symbol)
    return when(symbol) {
        "XAUUSD", "UKOIL" -> 1.0 to 2.0
        "BTCUSD", "ETHUSD" -> 1.5 to 3.0
        else -> 0.6 to 1.2
    }
}

fun runStrategyLab(analysis: MarketAnalysis, rapid: Boolean): StrategyLabResult {
    val candles = analysis.candles.filter { it.close.isFinite() && it.close > 0.0 && it.high > 0.0 && it.low > 0.0 }
    // Fewer than 90 clean candles returns an unpassed result with zero trades.
    if (candles.size < 90) {
        return StrategyLabResult(analysis.symbol, if (rapid) "RAPID" else "STANDARD", candles.size, 0, 0, 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.24, 0, 0, false, "For lidt historik til out-of-sample test")
    }
    // Example: 200 candles give oosStart 120, which leaves 80 test candles in four buckets of 20.
    val oosStart = maxOf(55, (candles.size * 0.60).toInt())
    val bucketCount = 4
    val bucketSize = maxOf(1, (candles.size - oosStart) / bucketCount)
    val bucketReturns = DoubleArray(bucketCount)
    var trades = 0
    var wins = 0
    var grossWins = 0.0
    var grossLosses = 0.0
    var equity = 1.0
    var peak = 1.0
    var maxDd = 0.0
    val returns = mutableListOf<Double>()
    val costPct = 0.24
    var idx = oosStart
    while (idx < candles.lastIndex - 1) {
        val closes = candles.subList(0, idx + 1).map { it.close }
        // The indicators are recomputed from trailing windows at every candle, using only data up
        // to idx, so nothing looks ahead.
        val fast = seededEma(closes.takeLast(minOf(80, closes.size)), 20)
        val slow = seededEma(closes.takeLast(minOf(120, closes.size)), 50)
        val rsi = simpleRsi(closes.takeLast(minOf(15, closes.size)))
        // Momentum is the percentage change over the last three candles.
        val momentumBase = closes.getOrNull(closes.lastIndex - 3) ?: closes.first()
        val momentum = if (momentumBase > 0.0) (closes.last() / momentumBase - 1.0) * 100.0 else 0.0
        val trigger = if (rapid) fast > slow && rsi in 47.0..72.0 && momentum > 0.0 else fast > slow && rsi in 52.0..70.0 && momentum > 0.05
        if (!trigger) { idx++; continue }
        val entry = candles[idx].close
        val (risk, reward) = strategyRiskPercents(analysis.symbol, rapid)
        val stop = entry * (1.0 - risk / 100.0)
        val target = entry * (1.0 + reward / 100.0)
        val maxHold = if (rapid) 8 else 36
        // If neither stop nor target is hit, the trade exits at the close of the last held candle.
        var exit = candles[minOf(idx + maxHold, candles.lastIndex)].close
        var exitIdx = minOf(idx + maxHold, candles.lastIndex)
        for (j in idx + 1..minOf(idx + maxHold, candles.lastIndex)) {
            val c = candles[j]
            // The stop is tested before the target, so a candle touching both counts as a
            // stop-out.
            if (c.low <= stop) { exit = stop; exitIdx = j; break }
            if (c.high >= target) { exit = target; exitIdx = j; break }
        }
        // Example: a BTCUSD standard trade hitting its 3% target nets 3−0.24 = 2.76%.
        val net = (exit / entry - 1.0) * 100.0 - costPct
        returns += net
        trades++
        if (net > 0.0) { wins++; grossWins += net } else grossLosses += abs(net)
        // Each trade's growth factor is floored at 0.01, so equity cannot reach zero or go
        // negative.
        equity *= (1.0 + net / 100.0).coerceAtLeast(0.01)
        peak = maxOf(peak, equity)
        maxDd = maxOf(maxDd, if (peak > 0.0) (peak - equity) / peak * 100.0 else 0.0)
        // Trades are bucketed by entry position across four OOS slices, and the last bucket
        // absorbs any remainder.
        val bucket = ((idx - oosStart).coerceAtLeast(0) / bucketSize).coerceAtMost(bucketCount - 1)
        bucketReturns[bucket] += net
        // Trades never overlap; scanning resumes after the exit candle.
        idx = maxOf(idx + 1, exitIdx + 1)
    }
    val totalReturn = (equity - 1.0) * 100.0
    // With wins and no losses, the profit factor is reported as 99.
    val profitFactor = if (grossLosses > 0.0) grossWins / grossLosses else if (grossWins > 0.0) 99.0 else 0.0
    val positiveBuckets = bucketReturns.count { it > 0.0 }
    // Passing needs at least 6 trades, positive compounded return, profit factor ≥1.05, drawdown
    // ≤8% and at least two profitable buckets.
    val passed = trades >= 6 && totalReturn > 0.0 && profitFactor >= 1.05 && maxDd <= 8.0 && positiveBuckets >= 2
    val reason = when {
        trades < 6 -> "For få OOS-handler til at bevise strategien"
        passed -> "Bestået rolling out-of-sample validation"
        totalReturn <= 0.0 -> "Afvist: negativ nettoeffekt efter omkostninger"
        profitFactor < 1.05 -> "Afvist: profit factor er for lav"
        maxDd > 8.0 -> "Afvist: drawdown er for høj"
        else -> "Afvist: resultaterne er ikke stabile på tværs af perioder"
    }
    return StrategyLabResult(analysis.symbol, if (rapid) "RAPID" else "STANDARD", candles.size, candles.size - oosStart, trades, wins, if (trades == 0) 0.0 else wins * 100.0 / trades, totalReturn, if (trades == 0) 0.0 else returns.average(), maxDd, profitFactor, costPct, positiveBuckets, bucketCount, passed, reason)
}
