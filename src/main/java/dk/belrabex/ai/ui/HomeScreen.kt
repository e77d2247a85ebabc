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

import dk.belrabex.ai.data.AccountMode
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
    // Missing symbols yield null, so each card must handle an absent quote.
    val btc = marketState.quotes["BTCUSD"]
    val eur = marketState.quotes["EURUSD"]
    val gold = marketState.quotes["XAUUSD"]

    val analyses = intelligenceState.analyses.values
    // Ranks by how far the score sits from the neutral 50, in either direction, plus 0.65 of
    // confidence. For example, score 80 with confidence 70 gives 30 + 45.5 = 75.5, and score 45
    // with confidence 90 gives 5 + 58.5 = 63.5. A strong SELL with a low score ranks as high as a
    // strong BUY.
    val topAnalyses = analyses.sortedByDescending { kotlin.math.abs(it.score - 50) + (it.confidence * 0.65) }.take(5)
    // Swing analyses are ranked by confidence alone, unlike the score-distance blend used for
    // topAnalyses.
    val swingTopAnalyses = swingState.analyses.values.sortedByDescending { it.confidence }.take(5)
    // This takes the first event in list order. It is null when none are queued.
    val nextEvent = intelligenceState.upcomingEvents.firstOrNull()
    val opportunities = buildOpportunities(intelligenceState, swingState, tradingState).take(5)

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

@Composable
private fun AnalysisSetupRow(
    analysis: MarketAnalysis,
    swing: SwingAnalysis?,
    onClick: () -> Unit,
) {
    // HOLD is shown to the user as "WAIT". The same mapping is repeated for the swing line below,
    // so keep the two in step.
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
    // Only the listed symbols get a brand tint. Any other symbol falls back to textPrimary.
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
            // The badge shows only the first three characters, so "XAUUSD" reads "XAU".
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
            // Falls back to a generic line when the analysis has no reasons.
            Text(analysis.reasons.firstOrNull() ?: "Model analysis ready", color = textSecondary, fontSize = 10.sp)
            Spacer(Modifier.height(4.dp))
            Text(
                "ML up ${"%.0f".format(analysis.upProbability * 100)}% \u2022 ${analysis.horizon}",
                color = textSecondary,
                fontSize = 9.sp,
            )
            // The swing line is drawn only when a swing analysis exists for this symbol.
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
 * Formats an ISO-8601 instant as day/month hour:minute in the device's time zone, so
 * "2024-03-05T14:30:00Z" shows 15:30 on a UTC+1 device. Unparseable input is shown unchanged
 * rather than failing the row.
 */
