/*
 * Builds the strategy screen as one scrolling column of cards, with a dialog for resetting the
 * paper account. StrategyScreen works out paper equity, P&L, win rate, profit factor and forecast
 * hit rate from the state it receives, then passes these figures to the section composables. User
 * choices leave only through the callback lambdas, so the caller owns every state change. The only
 * local state is the showReset flag that opens the reset dialog. Every section shares
 * sectionModifier for its outer spacing.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.ExecutionMode
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.SignalPrediction
import dk.belrabex.ai.data.TradeFill
import dk.belrabex.ai.data.TradingUiState
import dk.belrabex.ai.data.paperEquity

/** Strategi-skærm: konto-type, udførelse, risiko, positioner, prognoser og paper-historik. */
@Composable
fun StrategyScreen(
    tradingState: TradingUiState,
    marketState: MarketUiState,
    onModeChange: (AccountMode) -> Unit,
    onExecutionModeChange: (ExecutionMode) -> Unit,
    onRiskChange: (Double?, Int?, Double?, Boolean?) -> Unit,
    onResetPaper: (Double) -> Unit
) {
    // Kept with remember across recompositions; the mode selector's onReset sets it, and
    // dismissing, cancelling or picking a balance clears it.
    var showReset by remember { mutableStateOf(false) }
    // P&L is equity minus the starting balance, e.g. equity 10500 against a 10000 start gives
    // +500.
    val equity = paperEquity(tradingState, marketState.quotes)
    val pnl = equity - tradingState.startingBalance

    // Performance-analyse: profit factor = brutto-gevinst / brutto-tab,
    // win-rate over lukkede handler, prognose-nøjagtighed = korrekte / evaluerede.
    val closed = tradingState.history.filter { it.side == "SELL" }
    // Only SELL fills count as closed trades; a fill with realizedPnl exactly 0.0 adds to
    // closed.size but not to wins, so it lowers the win rate.
    val wins = closed.count { it.realizedPnl > 0.0 }
    // For example, 3 wins out of 4 closed trades gives 75.0; with no closed trades it is 0.0,
    // which avoids dividing by zero.
    val winRate = if (closed.isEmpty()) 0.0 else wins * 100.0 / closed.size
    val grossWin = closed.filter { it.realizedPnl > 0.0 }.sumOf { it.realizedPnl }
    // The negative sum is made positive so the profit factor below comes out positive.
    val grossLoss = kotlin.math.abs(closed.filter { it.realizedPnl < 0.0 }.sumOf { it.realizedPnl })
    // Gains of 300 against losses of 100 give 3.0; gains with no losses give a fixed 99.0; no
    // gains and no losses give 0.0.
    val profitFactor = if (grossLoss > 0.0) grossWin / grossLoss else if (grossWin > 0.0) 99.0 else 0.0
    // An evaluatedAt above 0 marks a prediction as evaluated, and 0 marks it as pending; hitRate
    // is correct over evaluated, e.g. 7 of 10 gives 70.0.
    val evaluated = tradingState.predictions.filter { it.evaluatedAt > 0L }
    val hits = evaluated.count { it.correct }
    val hitRate = if (evaluated.isEmpty()) 0.0 else hits * 100.0 / evaluated.size
    val pendingCount = tradingState.predictions.count { it.evaluatedAt == 0L }

    // Items appear in the order they are declared, so moving an item block reorders the screen.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Bg),
        contentPadding = PaddingValues(bottom = 18.dp)
    ) {
        // — Overskrift —
        item {
            Text(
                "Strategi", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(16.dp)
            )
        }

        // — Konto-type —
        item { GlassCard(sectionModifier) { StrategyModeSelector(tradingState, onModeChange, equity, pnl, onReset = { showReset = true }) } }

        // — Udførelse —
        strategyItem(tradingState, onExecutionModeChange)

        // — Risiko —
        item { GlassCard(sectionModifier) { RiskSection(tradingState, onRiskChange) } }

        // — Åbne positioner —
        if (tradingState.positions.isNotEmpty()) {
            // The positions card is added only when at least one position is open.
            item { PositionsSection(tradingState, marketState) }
        }

        // — Prognose-nøjagtighed —
        item { ForecastSection(evaluated, hitRate, pendingCount) }

        // — Paper-historik (performance-analyse) —
        item { HistorySection(closed, winRate, profitFactor) }

    }

    // Nulstil paper-konto
    if (showReset) {
        // The confirm slot is empty because tapping a balance row both confirms the reset and
        // closes the dialog.
        AlertDialog(
            onDismissRequest = { showReset = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showReset = false }) { Text("Annullér") } },
            title = { Text("Nulstil paper-konto", color = TextPrimary, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text(
                        "Alle virtuelle positioner og historik slettes. Vælg ny startsaldo:",
                        color = TextSecondary, fontSize = 12.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    // Each row calls onResetPaper with its preset, then hides the dialog; "%,.0f"
                    // adds grouping separators for the default locale, e.g. 10000.0 shows as
                    // "10,000" in an English locale.
                    listOf(10000.0, 25000.0, 50000.0, 100000.0).forEach { bal ->
                        Surface(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                                .clickable { onResetPaper(bal); showReset = false },
                            shape = RoundedCornerShape(9.dp), color = Surface3
                        ) {
                            Text(
                                "%,.0f".format(bal),
                                modifier = Modifier.padding(12.dp),
                                color = TextPrimary, fontSize = 13.sp
                            )
                        }
                    }
                }
            },
            containerColor = Surface2
        )
    }
}

// ─── Helpers: primitiver ──────────────────────────────────────────────────────

@Composable
private fun AccountCard(
    title: String,
    subtitle: String,
    selected: Boolean,
    accent: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // A selected card uses the accent at 12% alpha for its fill and 55% alpha for its border; an
    // unselected card uses the neutral surface and the divider color.
    val background = if (selected) accent.copy(alpha = 0.12f) else Surface3
    val border = BorderStroke(1.dp, if (selected) accent.copy(alpha = 0.55f) else Divider)
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = background,
        border = border
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(title, color = if (selected) accent else TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = TextSecondary, fontSize = 9.sp, lineHeight = 12.sp)
        }
    }
}

/**
 * Top-level and shared, so changing it moves the padding of every section card at once.
 */
private val sectionModifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 9.dp)

/** How often the engine's evaluated forecasts were right, and how many still wait for their horizon. */
@Composable
private fun ForecastSection(evaluated: List<SignalPrediction>, hitRate: Double, pendingCount: Int) =
    GlassCard(sectionModifier) {
        Text("Prognose-nøjagtighed", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Row {
            MetricCell("Evalueret", "${evaluated.size}", TextPrimary, Modifier.weight(1f))
            // The threshold includes 50.0, so exactly 50.0% shows green and 49.9% shows red.
            MetricCell("Træfsikkerhed", "%.1f%%".format(hitRate), if (hitRate >= 50.0) Green else Red, Modifier.weight(1f))
            MetricCell("Afventer", "$pendingCount", Amber, Modifier.weight(1f))
        }
    }

/** Closed paper trades: win rate, profit factor and the latest results. */
@Composable
private fun HistorySection(closed: List<TradeFill>, winRate: Double, profitFactor: Double) =
    GlassCard(sectionModifier) {
        Text("Paper-historik", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Row {
            MetricCell("Lukkede", "${closed.size}", TextPrimary, Modifier.weight(1f))
            MetricCell("Win rate", "%.1f%%".format(winRate), if (winRate >= 50.0) Green else Red, Modifier.weight(1f))
            // A profit factor of 1.0 or more shows green, so the 99.0 no-loss case also shows
            // green as "99.00", and the 0.0 no-trade case shows red.
            MetricCell("Profit factor", "%.2f".format(profitFactor), if (profitFactor >= 1.0) Green else Red, Modifier.weight(1f))
        }
        // Lists at most six fills, the first six in the order history holds them.
        closed.take(6).forEach { fill ->
            Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Text(fill.symbol, color = TextPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // Only non-negative values get an explicit "+", since negatives already carry "-"
                // from the format; 0.0 shows as "+0.00" in green.
                Text((if (fill.realizedPnl >= 0.0) "+" else "") + "%,.2f".format(fill.realizedPnl), color = if (fill.realizedPnl >= 0.0) Green else Red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
