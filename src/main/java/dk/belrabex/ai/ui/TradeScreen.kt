/*
 * Renders the trading screen for one selected symbol as a single scrolling LazyColumn. It shows
 * the account header, equity metrics, an optional notice, a symbol strip, quote and analysis
 * cards, the order panel and recent paper fills. TradeScreen holds the selected symbol, timeframe,
 * order notional and picker visibility in remembered state. It hands some of these down as
 * MutableState objects, so the helpers receiving them share one source of truth. Picking a market
 * in the bottom sheet sets the symbol and also reports it through onWatchSymbol. The smaller
 * functions below map signal actions to labels and colours and draw reusable rows, metrics and
 * titles.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.IntelligenceUiState
import dk.belrabex.ai.data.MarketQuote
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.SignalAction
import dk.belrabex.ai.data.SwingUiState
import dk.belrabex.ai.data.TradingUiState
import dk.belrabex.ai.data.paperEquity
import dk.belrabex.ai.data.paperOpenPnl

/**
 * Trading actions, mode switches and notice dismissal leave only through the callbacks. Only view
 * state is kept here, and it starts again at BTCUSD, 1h and 500.0 whenever this composable leaves
 * composition and returns.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TradeScreen(
    marketState: MarketUiState,
    intelligenceState: IntelligenceUiState,
    swingState: SwingUiState,
    tradingState: TradingUiState,
    onModeChange: (AccountMode) -> Unit,
    onBuy: (String, MarketQuote, Double) -> Unit,
    onSellAll: (String, MarketQuote) -> Unit,
    onClearNotice: () -> Unit,
    onWatchSymbol: (String) -> Unit,
) {
    // The MutableState object is kept alongside the delegated var because several item helpers
    // take the state object itself rather than its value.
    val symbolState = remember { mutableStateOf("BTCUSD") }
    var symbol by symbolState
    val timeframeState = remember { mutableStateOf("1h") }
    val notionalState = remember { mutableStateOf(500.0) }
    // These lookups are keyed by the current symbol, and each is null while its map has no entry
    // for that symbol.
    val quote = marketState.quotes[symbol]
    val analysis = intelligenceState.analyses[symbol]
    val swing = swingState.analyses[symbol]
    // With no quote the change defaults to 0.0, so the header counts as positive. A change of -0.3
    // gives false, and 0.0 gives true.
    val positive = (quote?.changePercent ?: 0.0) >= 0.0
    val position = tradingState.positions[symbol]
    // The market counts as open only with a fresh quote whose marketState reads "open" in any
    // letter case. "OPEN" passes, while a missing quote, a stale one or "closed" fails.
    val marketOpen = quote != null && !quote.stale && quote.marketState.equals("open", ignoreCase = true)
    // Equity and open P&L are valued against every current quote, not just the selected symbol.
    // The return is then equity minus the starting balance, so 10,450 against 10,000 gives 450.
    val equity = paperEquity(tradingState, marketState.quotes)
    val openPnl = paperOpenPnl(tradingState, marketState.quotes)
    val totalReturn = equity - tradingState.startingBalance
    // This is null when the symbol is not in availableAssets, for example the default BTCUSD
    // before the asset list has loaded.
    val assetMeta = marketState.availableAssets.firstOrNull { it.symbol == symbol }
    val showMarketPickerState = remember { mutableStateOf(false) }
    var showMarketPicker by showMarketPickerState
    var marketSearch by remember { mutableStateOf("") }
    // Only these five symbols have a short label, and a lookup for any other symbol returns null
    // from this map.
    val symbolShort = mapOf(
        "BTCUSD" to "BTC",
        "ETHUSD" to "ETH",
        "EURUSD" to "EUR",
        "XAUUSD" to "GOLD",
        "UKOIL" to "OIL",
    )
    val quickSymbols = listOf("BTCUSD", "ETHUSD", "XAUUSD", "US500", "AAPL", "NVDA")
    // Recomputed only when the search text or the asset list changes. The query is trimmed and
    // lowercased, then matched as a substring of symbol, description or type, so "btc" finds
    // BTCUSD. A blank query keeps every asset, and the result is capped at the first 120 matches.
    val filteredAssets = remember(marketSearch, marketState.availableAssets) {
        val q = marketSearch.trim().lowercase()
        marketState.availableAssets.filter { a ->
            q.isBlank() ||
                a.symbol.lowercase().contains(q) ||
                a.description.lowercase().contains(q) ||
                a.type.lowercase().contains(q)
        }.take(120)
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(bg),
        contentPadding = PaddingValues(bottom = 18.dp),
    ) {
        item {
            AccountHero(tradingState = tradingState, onModeChange = onModeChange)
        }
        item {
            ExecutionCard(state = tradingState, equity = equity, totalReturn = totalReturn, openPnl = openPnl)
        }
        // The notice item exists only while a notice is set, so clearing it through onClearNotice
        // removes the row on the next recomposition.
        if (tradingState.notice != null) {
            item {
                ExecutionNotice(state = tradingState, onClear = onClearNotice)
            }
        }
        item {
            SectionTitle("Transaction asset", "${marketState.availableAssets.size} markets in Pulse feed")
            LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each item is keyed by its symbol string so the row keeps item identity across
                // recompositions.
                items(quickSymbols.size, key = { quickSymbols[it] }) { quickSymbolItem(quickSymbols, onWatchSymbol, symbolState, symbolShort, it) }
                item {
                    // This chip only opens the bottom sheet; selection happens inside the sheet.
                    Surface(
                        onClick = { showMarketPicker = true },
                        shape = RoundedCornerShape(999.dp),
                        color = surface2,
                        border = BorderStroke(1.dp, divider),
                    ) {
                        Text("Browse all", modifier = Modifier.padding(horizontal = 13.dp, vertical = 9.dp), color = textPrimary, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
                    }
                }
            }
        }
        item {
            TradeQuoteHeaderItem(quote, positive, marketOpen, symbolShort, symbolState, assetMeta, analysis, timeframeState)
        }
        item {
            AnalysisItem(analysis, timeframeState)
        }
        item {
            GlassCard(modifier = Modifier.padding(18.dp), contentPadding = PaddingValues(18.dp)) {
                TradeScreenAnalysisContent(analysis, swing, symbolState)
            }
        }
        item {
            TradeOrderItem(tradingState, position, quote, marketOpen, notionalState, symbolState, onBuy, onSellAll)
        }
        // The recent-trades section is added only when the trade history has at least one entry.
        if (tradingState.history.isNotEmpty()) item {
            SectionTitle("Recent paper trades", null)
            GlassCard(modifier = Modifier.padding(horizontal = 18.dp), contentPadding = PaddingValues(14.dp, 4.dp)) {
                TradeScreenRecentFills(tradingState)
            }
        }
    }

    // The sheet sits outside the LazyColumn and shows while the flag is true. Dismissing it
    // without a pick closes it but keeps the typed search text.
    if (showMarketPicker) {
        ModalBottomSheet(
            onDismissRequest = { showMarketPicker = false },
            containerColor = surface,
            contentColor = textPrimary,
        ) {
            Column(modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 18.dp),
            ) {
                Text("Choose market", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                Text("Search across all live markets from the feed", color = textSecondary, fontSize = 11.sp)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = marketSearch,
                    onValueChange = { marketSearch = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Search") },
                    placeholder = { Text("Symbol, name or type") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                // An empty asset list is treated as still loading and shows a spinner. A search
                // with no matches instead shows an empty list.
                if (marketState.availableAssets.isEmpty()) {
                    Box(Modifier
                        .fillMaxWidth()
                        .height(160.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = green)
                    }
                } else {
                    LazyColumn(modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 520.dp),
                    ) {
                        // Lazy list keys must be unique, so each symbol may appear only once in
                        // availableAssets.
                        items(filteredAssets, key = { it.symbol }) { asset ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The tap first sets the local selection, then notifies
                                        // the caller, closes the sheet and clears the search, so
                                        // the next opening starts with the full list.
                                        symbol = asset.symbol
                                        onWatchSymbol(asset.symbol)
                                        showMarketPicker = false
                                        marketSearch = ""
                                    }
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A filled dot marks the asset that is currently selected, and a
                                // hollow dot marks every other asset.
                                Text(
                                    if (asset.symbol == symbol) "● " else "○ ",
                                    color = if (asset.symbol == symbol) green else textMuted,
                                    fontSize = 12.sp,
                                )
                                Column(Modifier.weight(1f)) {
                                    Text(asset.description, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text("${asset.symbol} · ${asset.type}", color = textMuted, fontSize = 9.sp)
                                }
                                // The price uses the quote's mid value, and an asset without a
                                // quote shows a dash.
                                Text(marketState.quotes[asset.symbol]?.let { formatMarketPrice(asset.symbol, it.mid) } ?: "—", color = textSecondary, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * The when is exhaustive over SignalAction, so adding an action value stops compilation until it
 * gets a label here.
 */
fun actionLabel(action: SignalAction): String = when (action) {
    SignalAction.BUY -> "BUY NOW"
    SignalAction.SELL -> "SELL / EXIT"
    SignalAction.HOLD -> "WAIT"
}

/**
 * The colours match actionLabel case for case: BUY is green, SELL is red and HOLD is amber.
 */
fun actionColor(action: SignalAction): Color = when (action) {
    SignalAction.BUY -> green
    SignalAction.SELL -> red
    SignalAction.HOLD -> amber
}

/**
 * The bullet is always green. The color argument applies only to the text, which takes the
 * remaining width and wraps.
 */
@Composable
fun BulletLine(text: String, color: Color) {
    Row(Modifier
        .fillMaxWidth()
        .padding(top = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("•", color = green, fontSize = 12.sp)
        Spacer(Modifier.width(6.dp))
        Text(text, modifier = Modifier.weight(1f), color = color, fontSize = 10.sp, lineHeight = 14.sp)
    }
}


/**
 * When selected, the button fills with the accent at 13% alpha, borders it at 55% and uses the
 * accent for the label. When not selected it uses neutral colours. The click handler is attached
 * to the caller's modifier.
 */
@Composable
fun AccountModeButton(label: String, selected: Boolean, accent: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(
        modifier = modifier.clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        color = if (selected) accent.copy(alpha = 0.13f) else surface2,
        border = BorderStroke(1.dp, if (selected) accent.copy(alpha = 0.55f) else divider),
    ) {
        Text(label, modifier = Modifier.padding(vertical = 11.dp), color = if (selected) accent else textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/**
 * The modifier has no default, so callers must size the metric, typically with a row weight.
 */
@Composable
fun AccountMetric(label: String, value: String, modifier: Modifier, accent: Color = textPrimary) {
    Column(modifier) {
        Text(label, color = textSecondary, fontSize = 9.sp)
        Spacer(Modifier.height(3.dp))
        Text(value, color = accent, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * The weighted spacer pushes the value to the right edge, and the coloured dot keys the label.
 */
@Composable
fun TradeLevel(label: String, value: String, color: Color) {
    Row(Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier
            .size(9.dp)
            .background(color, CircleShape),
        )
        Spacer(Modifier.width(9.dp))
        Text(label, color = textPrimary, fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The engine's execution status above the paper account's equity, total return and open P&L. */
@Composable
fun ExecutionCard(state: TradingUiState, equity: Double, totalReturn: Double, openPnl: Double) {
    GlassCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp), contentPadding = PaddingValues(18.dp)) {
        TradingStatusContent(state)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // "%,.2f" adds grouping separators and two decimals using the default locale. The "+"
            // is added by hand for values of zero or more, and negatives get their minus from the
            // format, so 1234.5 shows "+1,234.50" and zero shows a green "+0.00".
            MetricCell("Equity", "$" + "%,.2f".format(equity), textPrimary, Modifier.weight(1f))
            MetricCell("Return", (if (totalReturn >= 0.0) "+" else "") + "%,.2f".format(totalReturn), if (totalReturn >= 0.0) green else red, Modifier.weight(1f))
            MetricCell("Open P&L", (if (openPnl >= 0.0) "+" else "") + "%,.2f".format(openPnl), if (openPnl >= 0.0) green else red, Modifier.weight(1f))
        }
    }
}

/** The engine's latest notice, with a button that clears it. */
@Composable
fun ExecutionNotice(state: TradingUiState, onClear: () -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp), contentPadding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // orEmpty covers the nullable type, although TradeScreen shows this card only when a
            // notice is set.
            Text(state.notice.orEmpty(), modifier = Modifier.weight(1f), color = textPrimary, fontSize = 11.sp)
            TextButton(onClick = onClear) { Text("OK", color = green, fontWeight = FontWeight.Bold) }
        }
    }
}

@Composable
fun SectionTitle(title: String, subtitle: String?) {
    Column(Modifier.padding(horizontal = 18.dp, vertical = 8.dp)) {
        Text(title, color = textPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
        // A null subtitle leaves out the second line entirely, as for the recent-trades title.
        subtitle?.let { Text(it, color = textSecondary, fontSize = 10.sp) }
    }
}
