/*
 * Shows the trade screen for one symbol and routes every order action out through callbacks. It
 * looks up the symbol's quote, analysis, swing data, signal and position from the state objects,
 * and keeps only the chosen timeframe, order amount and explain toggle as local state. A scrolling
 * column of cards sits above a fixed bottom bar with cash, position, P&L and the buy and sell
 * buttons. Every order button is enabled only in paper mode and only while a valid quote received
 * within the last 30 seconds is present. aggregateCandles builds weekly and monthly candles from
 * daily ones, and G82TradeScreenV18 adapts parameter names onto G82TradeScreen.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.lazy.LazyItemScope
import dk.belrabex.ai.data.SignalAction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.Candle
import dk.belrabex.ai.data.IntelligenceUiState
import dk.belrabex.ai.data.MarketQuote
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.SwingUiState
import dk.belrabex.ai.data.TradingUiState
import dk.belrabex.ai.data.hasValidPaperPrice
import kotlinx.coroutines.delay

@Composable
fun G82TradeScreen(
    symbol: String,
    marketState: MarketUiState,
    intelligenceState: IntelligenceUiState,
    swingState: SwingUiState,
    tradingState: TradingUiState,
    onBack: () -> Unit,
    onBuy: (String, MarketQuote?, Double) -> Unit,
    onSellAll: (String, MarketQuote?) -> Unit,
    onResetPaper: (Double) -> Unit,
    onChooseMarket: () -> Unit,
    onClosePosition: (String) -> Unit = {},
) {
    // Kept as a MutableState object rather than a delegate so the same holder can be passed to
    // TimeframeRow, ChartPanel and AnalysisItem; the default "1H" falls into the else branch below
    // and shows analysis.candles.
    val timeframe = remember { mutableStateOf("1H") }
    // Starts at 500.0, one of the NotionalItem presets, so that preset is highlighted on first
    // display.
    var notional by remember { mutableStateOf(500.0) }
    // Passed to G82TradeAssessmentColumn; while true, the signal's reason text is shown under the
    // assessment.
    val explain = remember { mutableStateOf(false) }

    // All four lookups by symbol may give null, and each use below handles the null case.
    val quote = marketState.quotes[symbol]
    val analysis = intelligenceState.analyses[symbol]
    val swing = swingState.analyses[symbol]
    val asset = marketState.availableAssets.firstOrNull { it.symbol == symbol }
    // A missing quote counts as a 0 % change and is therefore treated as positive.
    val positive = (quote?.changePercent ?: 0.0) >= 0.0

    // Ticks once a second so the quote freshness check below is re-evaluated.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            now = System.currentTimeMillis()
        }
    }
    // With no quote the elapsed time is now minus 0, far above 30 s, so the screen counts as
    // closed. Example: received at 1 000 ms and now 31 001 ms gives 30 001 > 30 000, so marketOpen
    // is false until a newer quote arrives.
    val marketOpen = hasValidPaperPrice(quote) && now - (quote?.receivedAtMillis ?: 0L) <= 30_000L
    val position = tradingState.positions[symbol]
    // A negative cash balance is clamped to 0, which keeps buyAmount from going below zero.
    val availableCash = tradingState.cash.coerceAtLeast(0.0)
    // The order size is the smaller of the picked amount and the cash, e.g. 1 000 picked with 640
    // cash gives 640; BUY still needs at least 10.
    val buyAmount = notional.coerceAtMost(availableCash)

    // With no analysis yet, the tint is muted and the label reads LOADING.
    val signalTint = analysis?.let { actionTint(it.action) } ?: g82Muted
    val signalText = analysis?.let { actionText(it.action) } ?: "LOADING"
    // Keyed on the analysis and the timeframe, so candles are rebuilt only when one of them
    // changes; 1W and 1M group daily candles by fixed counts of 7 and 30, not by calendar weeks or
    // months.
    val chartCandles = remember(analysis, timeframe.value) {
        when (timeframe.value) {
            "4H" -> analysis?.fourHourCandles.orEmpty()
            "1D" -> analysis?.dailyCandles.orEmpty()
            "1W" -> aggregateCandles(analysis?.dailyCandles.orEmpty(), 7)
            "1M" -> aggregateCandles(analysis?.dailyCandles.orEmpty(), 30)
            else -> analysis?.candles.orEmpty()
        }
    }

    // The list takes weight 1f, so it gets the height left over after the bottom Surface and
    // scrolls while the order bar stays fixed.
    Column(Modifier.fillMaxSize().background(g82Bg)) {
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(bottom = 12.dp)
        ) {
            item {
                TradeHeaderItem(onBack = onBack, onChooseMarket = onChooseMarket, symbol = symbol, asset = asset, quote = quote)
            }

            item {
                TradeCardItem(quote, symbol, asset, positive)
            }

            item {
                TimeframeRow(timeframe)
            }

            item {
                ChartPanel(quote, chartCandles, symbol, marketOpen, timeframe)
            }

            item {
                AnalysisCard(analysis, signalTint, signalText, swing)
            }

            item {
                // The signal comes from tradingState, not from the intelligence analysis; when
                // none exists, both the action and its tint fall back to HOLD.
                val signal = tradingState.signals[symbol]
                G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    G82TradeAssessmentColumn(signal, tradingState.portfolioRisk.blocked, signal?.action ?: SignalAction.HOLD,
                        actionTint(signal?.action ?: SignalAction.HOLD), swing, tradingState, explain)
                    if (explain.value) Text(signal?.reason.orEmpty(), color = G82Muted, fontSize = 9.sp)
                }
                Spacer(Modifier.height(10.dp))
            }

            item {
                AnalysisItem(analysis, timeframe)
            }

            item {
                NotionalItem(notional, onNotionalChange = { notional = it })
            }

            // The recent trades card is added only when the trade history has entries.
            if (tradingState.history.isNotEmpty()) item {
                G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    Text("Seneste handler", color = G82Text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    TradeScreenRecentFills(tradingState)
                }
            }
        }

        Surface(color = Color(0xFF04100C), border = BorderStroke(1.dp, g82Line)) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 7.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // In any mode other than PAPER this text reports that no broker is connected,
                    // and every order button below is disabled, because each one requires PAPER.
                    Text(
                        if (tradingState.mode == AccountMode.PAPER) {
                            "Paper cash $${"%,.2f".format(availableCash)}"
                        } else {
                            "Real-money broker not connected"
                        },
                        color = if (tradingState.mode == AccountMode.PAPER) g82Muted else g82Amber,
                        fontSize = 8.sp,
                        modifier = Modifier.weight(1f)
                    )
                    position?.let {
                        Text("Open ${"%.4f".format(it.quantity)}", color = g82Mint, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                        // Closing needs paper mode and a fresh quote, the same gate as the other
                        // order buttons.
                        TextButton(onClick = { onClosePosition(symbol) }, enabled = tradingState.mode == AccountMode.PAPER && marketOpen) {
                            Text("Luk position", color = g82Amber, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // P&L uses the bid and falls back to the average entry, so it reads 0.00 without a
                // quote. Example: entry 100, bid 103, quantity 2 gives 6.00 in mint. Text returns
                // Unit rather than null, so the elvis branch runs only when there is no position.
                position?.let {
                    val bid = quote?.bid ?: it.averageEntry
                    val pnl = (bid - it.averageEntry) * it.quantity
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Entry ${formatMarketPrice(symbol, it.averageEntry)} · P&L ${"%,.2f".format(pnl)}",
                        color = if (pnl >= 0.0) g82Mint else g82Red,
                        fontSize = 11.sp
                    )
                } ?: Text("Ingen åben position", color = g82Muted, fontSize = 10.sp)
                if (!marketOpen) Text("Afventer en gyldig frisk bid/ask-pris", color = g82Amber, fontSize = 10.sp)
                tradingState.notice?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        it,
                        color = if (it.contains("BUY", ignoreCase = true)) g82Mint else g82Amber,
                        fontSize = 8.sp,
                        lineHeight = 10.sp
                    )
                }
                // Shown when paper cash falls below 10, the same floor at which BUY becomes
                // disabled; it asks onResetPaper for a balance of 10 000.
                if (tradingState.mode == AccountMode.PAPER && availableCash < 10.0) {
                    Spacer(Modifier.height(5.dp))
                    OutlinedButton(
                        onClick = { onResetPaper(10_000.0) },
                        modifier = Modifier.fillMaxWidth().height(36.dp),
                        shape = RoundedCornerShape(10.dp),
                        border = BorderStroke(1.dp, g82Mint.copy(alpha = 0.65f)),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = g82Mint),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text("Nulstil testkonto til 10.000 USD", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(5.dp))
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Needs paper mode, a fresh quote and an open position; the small label shows
                    // the bid, or the entry price when no quote exists.
                    Button(
                        onClick = { onSellAll(symbol, quote) },
                        enabled = tradingState.mode == AccountMode.PAPER && marketOpen && position != null,
                        modifier = Modifier.weight(1f).height(50.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = g82Red,
                            contentColor = Color.White,
                            disabledContainerColor = g82Red.copy(alpha = 0.20f),
                            disabledContentColor = g82Muted
                        )
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("SELL ALL", fontSize = 13.sp, fontWeight = FontWeight.Black)
                            Text(position?.let { formatMarketPrice(symbol, quote?.bid ?: it.averageEntry) } ?: "no position", fontSize = 8.sp)
                        }
                    }
                    Button(
                        onClick = { onBuy(symbol, quote, buyAmount) },
                        enabled = tradingState.mode == AccountMode.PAPER && marketOpen && buyAmount >= 10.0,
                        modifier = Modifier.weight(1f).height(50.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = g82Mint,
                            contentColor = Color.Black,
                            disabledContainerColor = g82Mint.copy(alpha = 0.20f),
                            disabledContentColor = g82Muted
                        )
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("BUY", fontSize = 13.sp, fontWeight = FontWeight.Black)
                            // With an ask, the label shows the amount to two decimals and the ask
                            // price; without one, it shows a whole-dollar amount.
                            Text(quote?.ask?.let { "${"%,.2f".format(buyAmount)} · ${formatMarketPrice(symbol, it)}" } ?: "$${"%,.0f".format(buyAmount)}", fontSize = 8.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Small bordered tile; the value is cut to one line and the sub text to two, and the caller's
 * modifier decides its size.
 */
@Composable
fun OutlookTile(title: String, value: String, sub: String, modifier: Modifier) {
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp), color = g82Panel2, border = BorderStroke(1.dp, g82Line)) {
        Column(Modifier.padding(9.dp)) {
            Text(title, color = g82Text, fontSize = 8.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(5.dp))
            Text(value, color = g82Mint, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(sub, color = g82Muted, fontSize = 7.sp, maxLines = 2)
        }
    }
}

/**
 * Merges consecutive candles into groups of groupSize and keeps the source order. Example: 45
 * daily candles with groupSize 30 give two candles, and the second covers only the last 15 days.
 */
internal fun aggregateCandles(source: List<Candle>, groupSize: Int): List<Candle> {
    // Empty input, or a group size of 1 or less, returns the source list itself without building
    // new candles.
    if (source.isEmpty() || groupSize <= 1) return source
    // Open and openTime come from the group's first candle and close from its last, by list
    // position. High is the maximum, low the minimum, volume the sum, and the group is open if any
    // member is open.
    return source.chunked(groupSize).map { group ->
        Candle(
            openTime = group.first().openTime,
            open = group.first().open,
            high = group.maxOf { it.high },
            low = group.minOf { it.low },
            close = group.last().close,
            tickVolume = group.sumOf { it.tickVolume },
            isOpen = group.any { it.isOpen }
        )
    }
}

/**
 * A null symbol falls back to BTCUSD; onSell and onOpenMarkets are passed on as onSellAll and
 * onChooseMarket.
 */
@Composable
fun G82TradeScreenV18(
    selectedSymbol: String?,
    market: MarketUiState,
    intelligence: IntelligenceUiState,
    swing: SwingUiState,
    trading: TradingUiState,
    onBack: () -> Unit,
    onBuy: (String, MarketQuote?, Double) -> Unit,
    onSell: (String, MarketQuote?) -> Unit,
    onClosePosition: (String) -> Unit,
    onOpenMarkets: () -> Unit,
    onResetPaper: (Double) -> Unit,
) = G82TradeScreen(
    symbol = selectedSymbol ?: "BTCUSD", marketState = market, intelligenceState = intelligence, swingState = swing,
    tradingState = trading, onBack = onBack, onBuy = onBuy, onSellAll = onSell, onResetPaper = onResetPaper,
    onChooseMarket = onOpenMarkets, onClosePosition = onClosePosition,
)

/** The order amount: the presets of the V18 amount picker. */
@Composable
private fun LazyItemScope.NotionalItem(notional: Double, onNotionalChange: (Double) -> Unit) {
    G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text("Vælg positionsstørrelse", color = G82Text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A preset shows as active only when notional equals it exactly; notional is only ever
            // set from these values, so the comparison matches.
            listOf(100.0, 500.0, 1000.0, 2500.0).forEach { amount ->
                val active = notional == amount
                OutlinedButton(
                    onClick = { onNotionalChange(amount) }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(11.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = if (active) G82Mint else G82Muted),
                    border = BorderStroke(1.dp, if (active) G82Mint else G82Line), contentPadding = PaddingValues(0.dp),
                ) { G82TradeAmountLabel(amount) }
            }
        }
    }
    // The spacer after the card gives the same 10 dp gap that the assessment item uses.
    Spacer(Modifier.height(10.dp))
}
