/*
 * Shared helpers for the G82 screens. They include alias names for the G82 palette, and number and
 * percent formatters built on `fmt`. Learning helpers turn an effective sample count into a
 * weight, a label and a colour. A set of composables draws chips, metrics, tiles, position rows
 * and cards. Several members only forward to existing functions under a V18 or G82 name, for
 * example PromptChip, actionText, TimeframeLabel and LiveCandleChart. V18PositionRow and
 * OpenPositionHomeCard both get their figures from `openPnl`, so the two views always show the
 * same profit for a position.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.AiTradeActivity
import dk.belrabex.ai.data.AutoSignal
import dk.belrabex.ai.data.MarketQuote
import dk.belrabex.ai.data.OpportunityCandidate
import dk.belrabex.ai.data.PaperPosition
import dk.belrabex.ai.data.SignalAction
import dk.belrabex.ai.data.fmt

// Small shared pieces of the G82 (V18) screens.

val G82Teal = G82Mint2
/**
 * These are only aliases of existing palette colours. Changing G82Muted also changes the three
 * muted-text names and `g82Muted`.
 */
val G82TextSoft = G82Muted
val G82TextTertiary = G82Muted
val G82TextPrimary = G82Text
val g82Bg = G82Bg
val g82Mint = G82Mint
val g82Text = G82Text
val g82Amber = G82Amber
val g82Muted = G82Muted
val g82Red = G82Red
val g82Line = G82Line
val g82Panel2 = G82Panel2

/**
 * Delegates rounding and layout to `fmt` with the given number of decimals.
 */
fun Double.formatNumber(decimals: Int): String = fmt(this, decimals)

/**
 * Adds a percent sign to `formatNumber`. The number of decimals defaults to 0.
 */
fun Double.pct(decimals: Int = 0): String = "${formatNumber(decimals)}%"

/**
 * No formatting is applied: 55 becomes "55%".
 */
fun Int.pct(): String = "$this%"

/**
 * The call with an argument goes to a one-parameter `humanStatus`, not back into this
 * zero-parameter extension.
 */
fun String.humanStatus(): String = humanStatus(this)

/** The share, in percent, that market-specific experience gets: full at 10 effective samples. */
fun specificLearningWeight(effectiveSamples: Double): Double = (effectiveSamples / 10.0).coerceIn(0.0, 1.0) * 100.0

/**
 * Uses the same bands as learningColor. Below 3 samples gives TIDLIG, 3 up to under 10 gives
 * LÆRER, and 10 or more gives ERFAREN. 10 is also where specificLearningWeight reaches 100: 5
 * samples gives LÆRER and a weight of 50. Negative counts give TIDLIG.
 */
fun setupLearning(effectiveSamples: Double): String = when {
    effectiveSamples < 3.0 -> "TIDLIG"
    effectiveSamples < 10.0 -> "LÆRER"
    else -> "ERFAREN"
}

/**
 * Uses the same bands as setupLearning, so the label and its colour always match: amber, then
 * blue, then mint.
 */
fun learningColor(effectiveSamples: Double): Color = when {
    effectiveSamples < 3.0 -> G82Amber
    effectiveSamples < 10.0 -> G82Blue
    else -> G82Mint
}

object AIBrain {
    /**
     * Puts the symbol first, then the humanised regime, separated by one space.
     */
    fun regimeLabel(regime: String, symbol: String): String = "$symbol ${regime.humanStatus()}"
}

/** The readable name of an asset: its description up to " vs ", or the symbol. */
fun v18DisplayName(symbol: String, description: String?): String =
    description?.substringBefore(" vs ")?.trim()?.takeIf { it.isNotBlank() && !it.equals(symbol, true) } ?: symbol

@Composable
fun V18FilterChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // When selected, the chip gets a mint fill and border with black text. Otherwise it uses the
    // panel colour, the line border and normal text.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) G82Mint else G82Panel,
        border = BorderStroke(1.dp, if (selected) G82Mint else G82Line),
    ) {
        Text(text, Modifier.padding(horizontal = 13.dp, vertical = 8.dp), color = if (selected) Color.Black else G82Text, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun V18Prompt(text: String, modifier: Modifier, onClick: () -> Unit) = PromptChip(text, modifier, onClick)

@Composable
fun G82EmptyState(title: String, subtitle: String) {
    // A plain card with a bold title over a muted subtitle, with no action.
    G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(title, color = G82Text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = G82Muted, fontSize = 9.sp)
    }
}

@Composable
fun DecisionOpenTradeLabel(activity: AiTradeActivity) {
    // When the activity has no symbol, the word "markedet" takes its place.
    Text("Åbn ${activity.symbol ?: "markedet"} i Trade", color = G82Mint, fontWeight = FontWeight.Bold)
}

@Composable
fun DialogDismissLabel() {
    Text("Luk", color = G82Muted)
}

fun v18ActionText(action: SignalAction): String = actionText(action)

/** The signal's reason in readable Danish, or a waiting note when there is no signal yet. */
fun v18HumanReason(signal: AutoSignal?): String = signal?.let { humanAiReason(it.reason) } ?: "AI’en venter på de første analyser."

@Composable
fun V18Metric(label: String, value: String, modifier: Modifier = Modifier, color: Color = G82Text) {
    Column(modifier) {
        Text(label, color = G82Muted, fontSize = 8.sp)
        Text(value, color = color, fontSize = 13.sp, fontWeight = FontWeight.Black, maxLines = 1)
    }
}

@Composable
fun G82PnlPctContent(totalPct: Double, totalPnl: Double) {
    // The colour follows the USD result only, and 0 counts as positive. Each line adds a plus sign
    // on its own test when its value is not negative. Negative values get their sign from `fmt`.
    val color = if (totalPnl >= 0.0) G82Mint else G82Red
    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalAlignment = Alignment.End) {
        Text("${if (totalPct >= 0.0) "+" else ""}${totalPct.formatNumber(2)}%", color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text("${if (totalPnl >= 0.0) "+" else ""}${totalPnl.formatNumber(2)}$", color = color, fontSize = 8.sp)
    }
}

@Composable
fun QuickAction(label: String, icon: ImageVector?, modifier: Modifier, onClick: () -> Unit, highlighted: Boolean = false) {
    // The icon is optional. Highlighting gives the button a mint fill at 16 % alpha, a mint border
    // and a mint label.
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = if (highlighted) G82Mint.copy(alpha = .16f) else G82Panel,
        border = BorderStroke(1.dp, if (highlighted) G82Mint else G82Line),
    ) {
        Row(Modifier.padding(horizontal = 10.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                Icon(icon, null, tint = G82Mint, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
            }
            Text(label, color = if (highlighted) G82Mint else G82Text, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

@Composable
fun OpportunityHomeRow(opportunity: OpportunityCandidate, onClick: () -> Unit) {
    // The row shows buy score and confidence as given, with a pill whose text and tint both come
    // from the action.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        AssetCircle(opportunity.symbol, 34)
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            Text(opportunity.symbol, color = G82Text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text("Buy score ${opportunity.buyScore} • confidence ${opportunity.confidence}%", color = G82Muted, fontSize = 8.sp)
        }
        G82Pill(actionText(opportunity.action), actionTint(opportunity.action), true)
    }
}

@Composable
fun MarketMiniTile(symbol: String, quote: MarketQuote, modifier: Modifier, accent: Color, onClick: () -> Unit) {
    // A change of exactly 0 counts as positive. The same flag picks the percent colour and is
    // passed to SolidSparkline.
    val positive = quote.changePercent >= 0.0
    Surface(modifier.clickable(onClick = onClick), shape = RoundedCornerShape(12.dp), color = G82Panel2, border = BorderStroke(1.dp, accent.copy(alpha = .45f))) {
        Column(Modifier.padding(9.dp)) {
            Text(symbol, color = accent, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            Text(formatMarketPrice(symbol, quote.mid), color = G82Text, fontSize = 11.sp, fontWeight = FontWeight.Black, maxLines = 1)
            Text(formatPercent(quote.changePercent), color = if (positive) G82Mint else G82Red, fontSize = 9.sp)
            SolidSparkline(positive, Modifier.fillMaxWidth().height(18.dp), accent)
        }
    }
}

/** Open P/L of a position at the quote's mid (0 without a quote), in USD and percent of its entry. */
private fun openPnl(position: PaperPosition, quote: MarketQuote?): Pair<Double, Double> {
    // Without a quote the mark equals the entry, so both results are 0. Example: 2 units at an
    // entry of 100 with a mid of 110 give 2 × 10 = 20 USD and (110 / 100 − 1) × 100 = 10 %.
    val mark = quote?.mid ?: position.averageEntry
    val pnl = position.quantity * (mark - position.averageEntry)
    // An entry of 0 or below gives 0 % rather than a division by zero. The USD figure is still
    // computed.
    return pnl to if (position.averageEntry > 0.0) (mark / position.averageEntry - 1.0) * 100.0 else 0.0
}

@Composable
fun V18PositionRow(position: PaperPosition, quote: MarketQuote?, onClick: () -> Unit) {
    val (pnl, pct) = openPnl(position, quote)
    // Padding is applied before `clickable`, so the 16 dp side margins lie outside the tap area
    // while the 6 dp vertical padding is inside it.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        AssetCircle(position.symbol, 30)
        Spacer(Modifier.width(8.dp))
        Text(position.symbol, Modifier.weight(1f), color = G82Text, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text("${if (pnl >= 0.0) "+" else ""}${pnl.formatNumber(2)}$ (${pct.formatNumber(2)}%)", color = if (pnl >= 0.0) G82Mint else G82Red, fontSize = 10.sp)
    }
}

@Composable
fun OpenPositionHomeCard(position: PaperPosition, quote: MarketQuote?, source: String?, onClick: () -> Unit) {
    val (pnl, pct) = openPnl(position, quote)
    val color = if (pnl >= 0.0) G82Mint else G82Red
    // Here too the 16 dp side padding comes before `clickable`, so only the card itself reacts to
    // taps.
    G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable(onClick = onClick), padding = PaddingValues(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AssetCircle(position.symbol, 34)
            Spacer(Modifier.width(9.dp))
            Column(Modifier.weight(1f)) {
                Text(position.symbol, color = G82Text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // A null source or "MANUAL" is shown as a manual trade. Any other value is printed
                // after "AI-handel •".
                Text(if (source == null || source == "MANUAL") "Manuel handel" else "AI-handel • $source", color = G82Muted, fontSize = 8.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("${if (pnl >= 0.0) "+" else ""}${pnl.formatNumber(2)}$", color = color, fontSize = 13.sp, fontWeight = FontWeight.Black)
                Text("${pct.formatNumber(2)}%", color = color, fontSize = 9.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row {
            V18Metric("Entry", formatMarketPrice(position.symbol, position.averageEntry), Modifier.weight(1f))
            // A stop or target of 0 or less counts as not set and shows a dash.
            V18Metric("Stop", if (position.stopLoss > 0.0) formatMarketPrice(position.symbol, position.stopLoss) else "—", Modifier.weight(1f), G82Red)
            V18Metric("Mål", if (position.takeProfit > 0.0) formatMarketPrice(position.symbol, position.takeProfit) else "—", Modifier.weight(1f), G82Mint)
        }
    }
}

@Composable
fun V18SignalTile(title: String, value: String, color: Color, modifier: Modifier) {
    Surface(modifier, shape = RoundedCornerShape(12.dp), color = G82Panel2, border = BorderStroke(1.dp, color.copy(alpha = .45f))) {
        Column(Modifier.padding(9.dp)) {
            Text(title, color = G82Muted, fontSize = 8.sp)
            Text(value, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

@Composable
fun G82TradeAmountLabel(amount: Double) {
    // No colour is given, so the text takes the surrounding content colour. The amount is rounded
    // to whole dollars.
    Text("$" + amount.formatNumber(0), fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}

@Composable
fun G82TradeBuyLabel(blocked: Boolean, buyAmount: Double, symbol: String) {
    // When blocked, the label shows neither symbol nor amount. Otherwise the buy amount shows with
    // two decimals.
    Text(if (blocked) "AFVENT – risikoen er for høj" else "KØB $symbol for $" + buyAmount.formatNumber(2), fontSize = 13.sp, fontWeight = FontWeight.Black)
}

@Composable
fun G82TradeScreenV18TabLabel(selected: Boolean, label: String) = TimeframeLabel(selected, label)

@Composable
fun V18LineChart(candles: List<dk.belrabex.ai.data.Candle>, livePrice: Double?, symbol: String, modifier: Modifier) =
    LiveCandleChart(candles, livePrice, symbol, modifier)
