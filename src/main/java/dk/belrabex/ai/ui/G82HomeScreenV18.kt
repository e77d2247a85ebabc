/*
 * Builds the Home tab as one lazy vertical list from four UI-state snapshots, and sends navigation
 * back out through the three callbacks. Equity, open P/L and opportunities are recomputed from
 * trading and quotes on every recomposition, and only the BUY opportunities are passed on as buys.
 * The only local state is the explain flag, which survives recomposition through remember. Some
 * items are conditional: market status needs all three quotes, and the positions header appears
 * only when a position is open.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dk.belrabex.ai.data.IntelligenceUiState
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.SignalAction
import dk.belrabex.ai.data.SwingUiState
import dk.belrabex.ai.data.TradingUiState
import dk.belrabex.ai.data.buildOpportunities
import dk.belrabex.ai.data.paperEquity
import dk.belrabex.ai.data.paperMarketValue
import dk.belrabex.ai.data.paperOpenPnl
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp

/** The Home tab: account, quick actions, best opportunities, AI signal, market status, AI live card, next event and open positions. */
@Composable
fun G82HomeScreenV18(
    market: MarketUiState,
    intelligence: IntelligenceUiState,
    swing: SwingUiState,
    trading: TradingUiState,
    onOpenOpportunities: () -> Unit,
    onOpenChat: () -> Unit,
    onWatchSymbol: (String) -> Unit,
) {
    val equity = paperEquity(trading, market.quotes)
    val openPnl = paperOpenPnl(trading, market.quotes)
    val all = buildOpportunities(intelligence, swing, trading)
    val buys = all.filter { it.action == SignalAction.BUY }
    val focus = trading.aiFocusSymbol
    // Shared by G82SignalCard, which receives the state object itself, and by the reason text
    // below, which is shown only while the flag is true.
    val explain = remember { mutableStateOf(false) }
    val btc = market.quotes["BTCUSD"]
    val eur = market.quotes["EURUSD"]
    val gold = market.quotes["XAUUSD"]
    LazyColumn(Modifier.fillMaxSize().background(G82Bg), contentPadding = PaddingValues(bottom = 14.dp)) {
        // Shows "Forbinder" until any quote has arrived, then "Live"; the label depends only on
        // whether the quote map is empty.
        item { G82TopBar(if (market.quotes.isEmpty()) "Forbinder" else "Live") }
        // Cost basis is market value minus open P/L. For example, a market value of 1100 with an
        // open P/L of 100 gives a cost of 1000, so the card shows 10%. A cost of zero or less
        // shows 0.
        item { PnlCardItem(trading, equity, openPnl, homePnlPct(openPnl, paperMarketValue(trading, market.quotes) - openPnl)) }
        item { QuickActionsItem(onOpenOpportunities, onOpenChat, onWatchSymbol) }
        item { Spacer(Modifier.height(12.dp)) }
        item { G82HomeOpportunitiesItem(onOpenOpportunities, market, buys, all, onWatchSymbol) }
        item {
            G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                // With no focus symbol the signal is null and the label falls back to "markedet".
                // The reason text below looks the signal up the same way, so both always describe
                // the same symbol.
                G82SignalCard(focus?.let { trading.signals[it] }, trading.portfolioRisk.blocked, focus ?: "markedet", explain)
                if (explain.value) {
                    Spacer(Modifier.height(8.dp))
                    Text(v18HumanReason(focus?.let { trading.signals[it] }), color = G82Muted, fontSize = 10.sp, lineHeight = 14.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        // If any of the three quotes is missing, the whole market status item is skipped rather
        // than drawn half empty.
        if (btc != null && eur != null && gold != null) item { MarketStatusItem(btc, eur, gold, onWatchSymbol) }
        item { G82AiLiveCard(trading); Spacer(Modifier.height(12.dp)) }
        item {
            // Only the first upcoming event is shown; with an empty list, null is passed on.
            G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { G82HomeNextEventCard(intelligence.upcomingEvents.firstOrNull()) }
            Spacer(Modifier.height(12.dp))
        }
        if (trading.positions.isNotEmpty()) item { Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) { G82SectionTitle("Åbne positioner") } }
        // Rows are ordered by the OpenedAtDescending comparator and keyed by symbol. LazyColumn
        // requires keys to be unique, so two positions with the same symbol would break the list.
        items(trading.positions.values.sortedWith(OpenedAtDescending()).toList(), key = { it.symbol }) {
            OpenPositionItem(it, market, trading, onWatchSymbol)
        }
    }
}

/** Open P/L in percent of what the open positions cost (0 with nothing open). */
fun homePnlPct(openPnl: Double, costBasis: Double): Double = if (costBasis > 0.0) openPnl / costBasis * 100.0 else 0.0
