/*
 * Reads five UI state snapshots and turns them into one labelled plain-text report without
 * changing any of them. Each section is built on its own from its source state: filtered, sorted
 * and capped to a fixed count, then formatted one item per line. The trading state's focus symbol
 * feeds two sections, the learned context and the rapid lab figures in the validation line. All
 * sections are then placed into a single template in a fixed order, and the result is cut to a
 * maximum length.
 */
package dk.belrabex.ai

import dk.belrabex.ai.data.GlobalResearchUiState
import dk.belrabex.ai.data.IntelligenceUiState
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.SwingUiState
import dk.belrabex.ai.data.TradingUiState
import dk.belrabex.ai.data.learningStats
import dk.belrabex.ai.data.paperEquity
import dk.belrabex.ai.data.rejectedTradeStats

// ═════════════════════════════════════════════════════════════════════════
// AI CHAT CONTEXT — what the assistant knows about the LIVE MARKET
// ═════════════════════════════════════════════════════════════════════════
// Assembles a compact snapshot of the device's current market data — live quotes, model analyses,
// regimes, ensemble calls, learning state and open positions — so chat answers can be grounded in it.

fun buildChatContext(
    market: MarketUiState,
    intelligence: IntelligenceUiState,
    swing: SwingUiState,
    global: GlobalResearchUiState,
    trading: TradingUiState,
): String {
    // Relevant symbols: analysed, held, global ideas, top scanner candidates and a fixed set of majors.
    // The final prompt is capped at 26 000 characters.
    val focusSymbols = intelligence.analyses.keys + trading.positions.keys +
        global.ideas.map { it.symbol } +
        market.scannerCandidates.take(12).map { it.symbol } +
        setOf("BTCUSD", "ETHUSD", "EURUSD", "XAUUSD", "UKOIL", "US500", "DXY")
    // Symbols are uppercased so quote lookups ignore case, and the set removes duplicates that
    // appear in several sources.
    val relevantSymbols = focusSymbols.map { it.uppercase() }.toSet()

    // Keeps at most 40 matching quotes, in the order the quote map's values come out.
    val quotes = market.quotes.values.filter { it.symbol.uppercase() in relevantSymbols }.take(40).joinToString("\n") {
        "${it.symbol}: price=${it.mid}, bid=${it.bid}, ask=${it.ask}, change=${it.changePercent}%, high=${it.high}, low=${it.low}, state=${it.marketState}"
    }

    // Ranks the one-hour analyses by confidence so the strongest 28 survive the cap; upProbability
    // 0.657 prints as modelUp=65% because toInt truncates.
    val analyses = intelligence.analyses.values
        .sortedByDescending { it.confidence }
        .take(28)
        .joinToString("\n") {
            // Empty risk or catalyst lists print a placeholder instead of a blank field; otherwise
            // only the first three are joined.
            val risk = if (it.risks.isEmpty()) "none flagged" else it.risks.take(3).joinToString("; ")
            val cat = if (it.catalysts.isEmpty()) "none" else it.catalysts.take(3).joinToString("; ")
            "${it.symbol}: ${it.action} confidence=${it.confidence} score=${it.score} modelUp=${(it.upProbability*100).toInt()}% support=${"%.5f".format(it.oneHour.support)} resistance=${"%.5f".format(it.oneHour.resistance)} RSI=${"%.1f".format(it.oneHour.rsi14)} ADX=${"%.1f".format(it.oneHour.adx14)} ATR=${"%.2f".format(it.oneHour.atrPct)}% reasons=${it.reasons.take(4).joinToString("; ")} risks=$risk catalysts=$cat generatedAt=${it.generatedAt}"
        }

    // Swing analyses use the same confidence ranking, capped at 24, with a 2-5d label.
    val swings = swing.analyses.values
        .sortedByDescending { it.confidence }
        .take(24)
        .joinToString("\n") {
            "${it.symbol}: 2-5d ${it.action} confidence=${it.confidence} modelUp=${(it.upProbability*100).toInt()}%"
        }

    val globalIdeas = global.ideas.take(8).joinToString("\n") {
        "${it.symbol}: global ${it.stance} ${it.confidence}% horizon=${it.horizon}; thesis=${it.thesis}; catalyst=${it.catalyst}; invalidation=${it.invalidation}"
    }

    val globalEvents = global.events.take(6).joinToString("\n") {
        // Each event lists up to five affected assets as symbol:direction/probability%/horizon.
        val impacts = it.affectedAssets.take(5).joinToString(", ") { a -> "${a.symbol}:${a.direction}/${a.probability}%/${a.horizon}" }
        "${it.title} | category=${it.category} importance=${it.importance} | why=${it.whyItMatters} | impacts=[${impacts}] | sources=${it.sources.take(5).joinToString(", ")}"
    }

    // Missing actual, forecast or previous values print as "?".
    val calendar = intelligence.upcomingEvents.take(8).joinToString("\n") {
        "${it.time} ${it.currency} ${it.name} importance=${it.importance} actual=${it.actual ?: "?"} forecast=${it.forecast ?: "?"} previous=${it.previous ?: "?"}"
    }

    val news = intelligence.news.take(10).joinToString("\n") {
        "${it.publishedDate} | ${it.publisher} | ${it.title}"
    }

    // Only memories with a positive closedAt count as closed; they are ordered newest first.
    val stats = learningStats(trading.tradeMemories)
    // Self-learning state from closed trades: per-strategy win rates by regime and the most recent lessons.
    // Only a bounded number of lessons is included.
    val closedMemories = trading.tradeMemories.filter { it.closedAt > 0 }.sortedByDescending { it.closedAt }
    val recentLessons = closedMemories.take(10).joinToString("\n") {
        "${it.symbol} ${it.strategy} ${it.regime}: return=${"%.3f".format(it.returnPct)}% won=${it.won} rawConf=${it.rawConfidence}% calibrated=${it.calibratedConfidence}% RSI=${"%.1f".format(it.rsi)} ADX=${"%.1f".format(it.adx)} ATR=${"%.2f".format(it.atrPct)}% expectedEdge=${"%.3f".format(it.expectedEdgePct)}% entryReason=${it.reason}; review=${it.review}"
    }
    // Groups closed trades by strategy and regime and drops any family with fewer than three
    // trades. For example, two wins out of three gives winRate=66.7%. The lines are sorted
    // alphabetically, so the 12 kept are the first keys in that order, not the largest groups.
    val familyLearning = closedMemories.groupBy { "${it.strategy}|${it.regime}" }
        .filterValues { it.size >= 3 }
        .map { (k, rows) ->
            val wins = rows.count { it.won }
            // The average always has data here because every group kept has at least three rows.
            val avg = rows.map { it.returnPct }.average()
            "$k: n=${rows.size} winRate=${"%.1f".format(wins * 100.0 / rows.size)}% avgReturn=${"%.3f".format(avg)}%"
        }.sorted().take(12).joinToString("\n")

    // Keeps the 12 setups with the most effective samples. A non-negative adjustment gets an
    // explicit plus sign, so 3 prints as +3, while -2 keeps its own minus.
    val adaptiveLearning = trading.setupLearning.entries
        .sortedByDescending { it.value.effectiveSamples }
        .take(12)
        .joinToString("\n") { (symbol, learning) ->
            "$symbol: fingerprint=${learning.fingerprint}; n=${learning.sampleCount}; effective=${"%.1f".format(learning.effectiveSamples)}; win=${"%.1f".format(learning.winRatePct)}%; avg=${"%.3f".format(learning.avgReturnPct)}%; reliability=${"%.2f".format(learning.reliability)}; confidenceAdjustment=${if (learning.confidenceAdjustment >= 0) "+" else ""}${learning.confidenceAdjustment}"
        }

    val focusSymbol = trading.aiFocusSymbol
    val focusContext = if (focusSymbol != null) {
        // Each lookup falls back to a placeholder when the focus symbol has no entry in that map.
        val ens = trading.ensemble[focusSymbol]?.summary ?: "no ensemble yet"
        val regime = trading.regimes[focusSymbol] ?: "UNKNOWN"
        // With no entry, the calibrated confidence shows as 0% and the edge as 0.000%, the same as
        // a real zero.
        val cal = trading.calibratedConfidence[focusSymbol] ?: 0
        val edge = trading.rapidEdgePct[focusSymbol] ?: 0.0
        val learn = trading.setupLearning[focusSymbol]?.note ?: "no similar-setup history yet"
        "$focusSymbol: regime=$regime calibrated=$cal% rapidNetEdge=${"%.3f".format(edge)}% ensemble=$ens setupLearning=$learn"
    } else "No current focus symbol"
    // Lists the eight most recent rejections. The evaluated flag is true only when evaluatedAt is
    // positive.
    val rejectedLearning = trading.rejectedTrades.sortedByDescending { it.rejectedAt }.take(8).joinToString("\n") {
        "${it.symbol} ${it.strategy} ${it.regime}: rejected=${it.reason}; conf=${it.confidence}% expectedEdge=${"%.3f".format(it.expectedEdgePct)}% evaluated=${it.evaluatedAt > 0} wouldHaveWon=${it.wouldHaveWon} outcome=${"%.3f".format(it.netOutcomePct)}%"
    }
    // The rapid lab row is keyed as SYMBOL:RAPID. It is null when there is no focus symbol or no
    // row, and then the rapidLab part is left out.
    val focusLabRow = focusSymbol?.let { trading.strategyLab["$it:RAPID"] }
    val evalPreds = trading.predictions.filter { it.evaluatedAt > 0 }
    // Accuracy counts only evaluated predictions, and an empty set gives 0.0 instead of dividing
    // by zero; 7 correct out of 10 gives 70.0%.
    val predictionAccuracy = if (evalPreds.isEmpty()) 0.0 else evalPreds.count { it.correct } * 100.0 / evalPreds.size

    // Portfolio risk, rejected-trade stats, prediction accuracy and the focus symbol's rapid lab result.
    val rejectedStats = rejectedTradeStats(trading.rejectedTrades)
    // Builds one line with its parts separated by "; ".
    val validationContext = buildString {
        append("portfolioRisk=${trading.portfolioRisk.riskScore}/100; grossExposure=${"%.1f".format(trading.portfolioRisk.grossExposurePct)}%; cluster=${trading.portfolioRisk.dominantCluster}; ")
        append("rejected=${rejectedStats.total}; evaluatedRejected=${rejectedStats.evaluated}; correctAvoidance=${"%.1f".format(rejectedStats.avoidanceAccuracyPct)}%; ")
        append("evaluatedPredictions=${evalPreds.size}; predictionAccuracy=${"%.1f".format(predictionAccuracy)}%")
        if (focusLabRow != null) append("; rapidLab=${focusLabRow.verdict}; OOS trades=${focusLabRow.trades}; PF=${"%.2f".format(focusLabRow.profitFactor)}; net=${"%.2f".format(focusLabRow.netReturnPct)}%")
    }

    // The mark is the live quote's mid when one exists. Otherwise it falls back to the entry
    // price, which makes the P&L exactly zero.
    val pos = trading.positions.values.joinToString("\n") { p ->
        val mark = market.quotes[p.symbol]?.mid ?: p.averageEntry
        // Entry 100 with mark 103 gives 100 × (1.03 − 1) = 3.000%. A non-positive entry prints 0
        // instead of dividing by it.
        val pnl = if (p.averageEntry > 0) 100.0 * (mark / p.averageEntry - 1.0) else 0.0
        "${p.symbol}: qty=${p.quantity}, entry=${p.averageEntry}, mark=$mark, pnlPct=${"%.3f".format(pnl)}%, stop=${p.stopLoss}, target=${p.takeProfit}"
    }

    // An empty section leaves just its heading. Because take keeps the first 26 000 characters, an
    // oversized report loses its last sections first: open positions, the paper account and the
    // scanner candidates.
    return """
G82 CURRENT STATE
DATA FRESHNESS: marketRefresh=${market.lastRefreshMillis}; intelligenceRefresh=${intelligence.lastRefreshMillis}; globalGenerated=${global.generatedAt}; globalSources=${global.sourceCount}; tradableUniverse=${global.tradableUniverseCount}
MARKET REGIME: ${global.marketRegime}; risk=${global.riskLevel}; summary=${global.summary}

QUOTES:
$quotes

LOCAL QUANT + VALIDATED LEVELS/RISKS:
$analyses

SWING MODEL:
$swings

GLOBAL AI IDEAS:
$globalIdeas

GLOBAL EVENTS + SOURCES:
$globalEvents

ECONOMIC CALENDAR:
$calendar

RECENT MARKET NEWS:
$news

G82 LEARNING SUMMARY:
closedTrades=${stats.closedTrades}, winRate=${"%.1f".format(stats.winRatePct)}%, avgReturn=${"%.3f".format(stats.avgReturnPct)}%, rapidTrades=${stats.rapidClosedTrades}, rapidWinRate=${"%.1f".format(stats.rapidWinRatePct)}%, bestRegime=${stats.bestRegime ?: "n/a"}, bestRegimeWinRate=${"%.1f".format(stats.bestRegimeWinRatePct)}%

LEARNING BY STRATEGY + REGIME:
$familyLearning

ADAPTIVE SETUP-FINGERPRINT LEARNING:
$adaptiveLearning

RECENT CLOSED-TRADE LESSONS:
$recentLessons

CURRENT LEARNED CONTEXT:
$focusContext

REJECTED-TRADE LEARNING:
$rejectedLearning

VALIDATION ENGINE:
$validationContext

SCANNER CANDIDATES:
${market.scannerCandidates.take(10).joinToString("\n") { "${it.symbol}: momentum ${"%.2f".format(it.changePercent)}%, candidateScore ${it.score}" }}

PAPER ACCOUNT: cash=${trading.cash}, equity=${paperEquity(trading, market.quotes)}, mode=${trading.executionMode}
OPEN POSITIONS:
$pos
""".trimIndent().take(26000)
}
