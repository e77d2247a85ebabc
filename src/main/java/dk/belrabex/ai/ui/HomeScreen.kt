/*
 * Builds the home dashboard as one scrolling list of cards from five UI state objects. HomeScreen
 * derives the shared inputs once per recomposition and hands them to private card composables:
 * three quotes looked up by symbol, a top-five short-term ranking, a top-five swing ranking, the
 * first upcoming event and the first five opportunities. The same topAnalyses list feeds the
 * quotes card, the setup section and the event card, so all three work from one ranking. The
 * mode-change and open-trade callbacks are passed down unchanged, and every clickable setup row
 * calls onOpenTrade without arguments.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.paperEquity
import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.EconomicEvent
import dk.belrabex.ai.data.OpportunityCandidate
import dk.belrabex.ai.data.MarketQuote
import dk.belrabex.ai.data.GlobalResearchUiState
import dk.belrabex.ai.data.IntelligenceUiState
import dk.belrabex.ai.data.MarketAnalysis
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.SignalAction
import dk.belrabex.ai.data.SwingAnalysis
import dk.belrabex.ai.data.SwingUiState
import dk.belrabex.ai.data.TradingUiState
import dk.belrabex.ai.data.buildOpportunities

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun HomeScreen(
    marketState: MarketUiState,
    intelligenceState: IntelligenceUiState,
    swingState: SwingUiState,
    globalResearchState: GlobalResearchUiState,
    tradingState: TradingUiState,
    onModeChange: (AccountMode) -> Unit,
    onOpenTrade: () -> Unit,
) {
    // A symbol missing from the quote map gives null here, and MarketQuotesCard then shows a dash
    // for its price and change.
    val btc = marketState.quotes["BTCUSD"]
    val eur = marketState.quotes["EURUSD"]
    val gold = marketState.quotes["XAUUSD"]

    val analyses = intelligenceState.analyses.values
    // The rank ignores direction: it is the distance of score from 50 plus 0.65 times confidence.
    // For example, score 80 with confidence 60 gives 30 + 39 = 69, while score 52 with confidence
    // 90 gives 2 + 58.5 = 60.5, so the first ranks higher. With fewer than five analyses, take
    // keeps them all.
    val topAnalyses = analyses.sortedByDescending { kotlin.math.abs(it.score - 50) + (it.confidence * 0.65) }.take(5)
    val swingTopAnalyses = swingState.analyses.values.sortedByDescending { it.confidence }.take(5)
    // The first entry of upcomingEvents is used as it stands, with no sorting here, or null when
    // the list is empty.
    val nextEvent = intelligenceState.upcomingEvents.firstOrNull()
    // take(5) keeps the first five candidates in the order buildOpportunities returns them.
    val opportunities = buildOpportunities(intelligenceState, swingState, tradingState).take(5)

    // Each card is its own item, so the item order fixes the vertical order on screen. The bottom
    // content padding keeps the last card off the screen edge.
    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(bg),
        contentPadding = PaddingValues(bottom = 16.dp),
    ) {
        item {
            ModelHeader(intelligenceState)
        }
        item {
            TradingModeHeader(tradingState, marketState, onModeChange)
        }
        item {
            MarketQuotesCard(btc = btc, eur = eur, gold = gold, analyses = topAnalyses)
        }
        item {
            GlobalResearchCard(globalResearchState)
        }
        item {
            OpportunitySections(
                opportunities = opportunities,
                onOpenTrade = onOpenTrade,
            )
        }
        item {
            BackendAnalysisFooter(intelligenceState)
        }
        // The setup rows follow the short-term topAnalyses ranking, not swingTopAnalyses; each row
        // looks up its swing view by symbol.
        item {
            SwingSetupSection(
                analyses = topAnalyses,
                swingState = swingState,
                onOpenTrade = onOpenTrade,
            )
        }
        item {
            SwingRankingSection(
                analyses = swingTopAnalyses,
                onOpenTrade = onOpenTrade,
            )
        }
        item {
            NextHighImpactEventCard(nextEvent, topAnalyses)
        }
    }
}

/**
 * One clickable setup row: a coloured symbol badge, the action pill, the first reason, the model
 * probability and an optional swing line, with confidence and score on the right. HOLD is shown as
 * WAIT in amber, and symbols without a listed colour use textPrimary.
 */
@Composable
private fun AnalysisSetupRow(
    analysis: MarketAnalysis,
    swing: SwingAnalysis?,
    onClick: () -> Unit,
) {
    val actionText = when (analysis.action) {
        SignalAction.BUY -> "BUY"
        SignalAction.SELL -> "SELL"
        SignalAction.HOLD -> "WAIT"
    }
    val actionColor = when (analysis.action) {
        SignalAction.BUY -> green
        SignalAction.SELL -> red
        SignalAction.HOLD -> amber
    }
    val iconColor = when (analysis.symbol) {
        "XAUUSD" -> amber
        "BTCUSD" -> Color(0xFFFF9D28)
        "ETHUSD" -> Color(0xFF8C9EFF)
        "EURUSD" -> blue
        else -> textPrimary
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(iconColor.copy(alpha = 0.18f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The badge shows the first three characters of the symbol, so "XAUUSD" becomes "XAU".
            Text(analysis.symbol.take(3), color = iconColor, fontSize = 8.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(analysis.symbol, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(7.dp))
                StatusPill(actionText, actionColor, true)
            }
            Spacer(Modifier.height(3.dp))
            // An empty reasons list falls back to a fixed text, so the line is never blank.
            Text(analysis.reasons.firstOrNull() ?: "Model analysis ready", color = textSecondary, fontSize = 10.sp)
            Spacer(Modifier.height(4.dp))
            // upProbability is scaled by 100 and rounded to whole numbers, so 0.634 prints as 63%.
            // The format uses the default locale.
            Text(
                "ML up ${"%.0f".format(analysis.upProbability * 100)}% \u2022 ${analysis.horizon}",
                color = textSecondary,
                fontSize = 9.sp,
            )
            // The swing line appears only when swingState holds an entry for this symbol.
            if (swing != null) {
                val swingLabel = when (swing.action) {
                    SignalAction.BUY -> "BUY"
                    SignalAction.SELL -> "SELL"
                    SignalAction.HOLD -> "WAIT"
                }
                val swingColor = when (swing.action) {
                    SignalAction.BUY -> green
                    SignalAction.SELL -> red
                    SignalAction.HOLD -> amber
                }
                Spacer(Modifier.height(3.dp))
                Text(
                    "2\u20135d $swingLabel \u2022 ${swing.confidence}% \u2022 model up ${"%.0f".format(swing.upProbability * 100)}%",
                    color = swingColor,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("${analysis.confidence}%", color = actionColor, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("confidence", color = textSecondary, fontSize = 8.sp)
            Text("score ${analysis.score}", color = textSecondary, fontSize = 8.sp)
        }
    }
}

/**
 * One shared modifier gives every glass card the same width and margins.
 */
private val sectionModifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp)

/** The brand and the state of the analysis model: loading, offline or the number of markets it covers. */
@Composable
private fun ModelHeader(intelligenceState: IntelligenceUiState) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        PulseBrand(true)
        Spacer(Modifier.weight(1f))
        // The order of the branches matters: an error wins even when analyses are already loaded,
        // and an empty map counts as loading only when there is no error.
        when {
            intelligenceState.error != null -> StatusPill("MODEL OFFLINE", red)
            intelligenceState.analyses.isEmpty() -> StatusPill("MODEL LOADING", amber)
            else -> StatusPill("${intelligenceState.analyses.size} MARKETS", green)
        }
    }
}

@Composable
private fun TradingModeHeader(tradingState: TradingUiState, marketState: MarketUiState, onModeChange: (AccountMode) -> Unit) =
    GlassCard(sectionModifier, PaddingValues(16.dp)) {
        // Content is called with the HomeScreenContent instance as receiver. Paper equity is
        // recomputed from the trading state and the current quotes on every recomposition of this
        // card.
        with(HomeScreenContent(tradingState, paperEquity(tradingState, marketState.quotes), onModeChange)) { Content() }
    }

/** Bitcoin, the euro and gold: price, change, feed status and the model's signal where it has one. */
@Composable
private fun MarketQuotesCard(btc: MarketQuote?, eur: MarketQuote?, gold: MarketQuote?, analyses: List<MarketAnalysis>) =
    GlassCard(sectionModifier, PaddingValues(16.dp)) {
        Text("Markets", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The list fixes the row order. Each symbol is paired with its quote, so a missing quote
        // still gets a row showing dashes.
        listOf("BTCUSD" to btc, "EURUSD" to eur, "XAUUSD" to gold).forEach { (symbol, quote) ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                val status = quoteStatus(quote)
                Column(Modifier.weight(1f)) {
                    Text(symbol, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // Only the exact status "LIVE" is green; any other status returned by
                    // quoteStatus is amber.
                    Text(status, color = if (status == "LIVE") green else amber, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(quote?.let { formatMarketPrice(symbol, it.mid) } ?: "\u2014", color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // A null quote counts as 0.0 change, and zero is coloured green, so a missing
                    // quote shows a green dash.
                    Text(quote?.let { formatPercent(it.changePercent) } ?: "\u2014", color = if ((quote?.changePercent ?: 0.0) >= 0.0) green else red, fontSize = 10.sp)
                }
                // The signal pill appears only when the symbol is among the top five analyses
                // passed in. A market that was analysed but not ranked into them gets no pill.
                analyses.firstOrNull { it.symbol == symbol }?.let {
                    Spacer(Modifier.width(10.dp))
                    StatusPill(actionLabel(it.action), actionColor(it.action))
                }
            }
        }
    }

/** The global briefing: regime, risk level, summary and its first ideas. */
@Composable
private fun GlobalResearchCard(globalResearchState: GlobalResearchUiState) =
    GlassCard(sectionModifier, PaddingValues(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Global research", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // A blank regime shows LOADING. The pill is red only when riskLevel equals "high",
            // ignoring case, and violet otherwise.
            StatusPill(globalResearchState.marketRegime.ifBlank { "LOADING" }.uppercase(), if (globalResearchState.riskLevel.equals("high", true)) red else violet)
        }
        Spacer(Modifier.height(6.dp))
        // The fallbacks run in order: the summary, then lastError, then a loading text when both
        // are missing or blank.
        Text(globalResearchState.summary.ifBlank { globalResearchState.lastError ?: "Loading the global briefing\u2026" }, color = textSecondary, fontSize = 10.sp, lineHeight = 14.sp)
        // At most three ideas are shown, each on one bullet line.
        globalResearchState.ideas.take(3).forEach { BulletLine("${it.symbol} ${it.stance} \u2022 ${it.confidence}% \u2022 ${it.thesis}", textPrimary) }
    }

@Composable
private fun OpportunitySections(opportunities: List<OpportunityCandidate>, onOpenTrade: () -> Unit) =
    GlassCard(sectionModifier, PaddingValues(16.dp)) {
        Text("Opportunities", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        OpportunityRankingContent(opportunities, onOpenTrade)
    }

/** What the analysis backend has delivered and when it last refreshed. */
@Composable
private fun BackendAnalysisFooter(intelligenceState: IntelligenceUiState) {
    // A value of 0L means no refresh has happened yet. Any other value is shown as HH:mm in the
    // device's default time zone.
    val updated = if (intelligenceState.lastRefreshMillis == 0L) "not yet" else
        DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(intelligenceState.lastRefreshMillis))
    Text(
        "Analysis: ${intelligenceState.analyses.size} markets \u2022 ${intelligenceState.news.size} news \u2022 ${intelligenceState.upcomingEvents.size} events \u2022 updated $updated",
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp), color = textMuted, fontSize = 9.sp,
    )
}

/** The top short-term setups, each with its 2-5 day swing view when there is one. */
@Composable
private fun SwingSetupSection(analyses: List<MarketAnalysis>, swingState: SwingUiState, onOpenTrade: () -> Unit) =
    GlassCard(sectionModifier, PaddingValues(16.dp)) {
        Text("Top setups", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The loading text shows only for an empty list. The forEach below then draws nothing.
        if (analyses.isEmpty()) Text("Loading 1h and 4h candles\u2026", color = textSecondary, fontSize = 10.sp, modifier = Modifier.padding(vertical = 12.dp))
        analyses.forEach { AnalysisSetupRow(it, swingState.analyses[it.symbol], onOpenTrade) }
    }

@Composable
private fun SwingRankingSection(analyses: List<SwingAnalysis>, onOpenTrade: () -> Unit) =
    GlassCard(sectionModifier, PaddingValues(16.dp)) {
        Text("2\u20135 day swing ranking", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // Rows come from the confidence-ranked swing list, up to five entries.
        HomeScreenSwingRowsContent(analyses, onOpenTrade)
    }

/**
 * The card receives the same top-five ranking as the quotes card, alongside the event, which may
 * be null.
 */
@Composable
private fun NextHighImpactEventCard(nextEvent: EconomicEvent?, ranked: List<MarketAnalysis>) =
    GlassCard(sectionModifier, PaddingValues(16.dp)) { HomeScreenEventContent(nextEvent, ranked) }
