/*
 * Renders a scrollable markets screen from a MarketUiState: a status header, a search box,
 * category chips, a fixed watchlist, and a filtered list of at most 80 assets, with an empty-state
 * message when that list is empty. G82MarketsScreen keeps the search text and the selected
 * category as remembered state and passes them down. Child composables report changes back through
 * lambdas that write that state, which triggers recomposition and a new filter pass. Rows look up
 * live quotes by symbol in marketState.quotes and show a dash where no quote exists. A row tap
 * calls onWatch and then onOpenTrade, while the star button calls only onWatch.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.MarketQuote
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.TradingUiState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.text.TextStyle

/**
 * Stateful entry point; the caller supplies only the market state and the two symbol callbacks,
 * and this function owns all filter state.
 */
@Composable
fun G82MarketsScreen(
    marketState: MarketUiState,
    onWatch: (String) -> Unit,
    onOpenTrade: (String) -> Unit
) {
    var search by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("All") }
    // The watchlist is a fixed set of four symbols, not taken from marketState, so its rows appear
    // even when no quote exists for a symbol.
    val watchlist = listOf("BTCUSD", "ETHUSD", "AAPL", "XAUUSD")
    val categories = listOf("All", "Crypto", "Forex", "Stock", "Commodity", "Index")
    // Keyed on search, category and the asset list, so the filter runs again only when one of them
    // changes; the result is then cut to the first 80 matches in the order of availableAssets.
    val filtered = remember(search, category, marketState.availableAssets) {
        marketState.availableAssets
            .filter { asset ->
                val q = search.trim().lowercase()
                // A blank query (after trimming) matches every asset; otherwise it is a
                // case-insensitive substring test on symbol or description, so "eth" matches
                // "ETHUSD".
                val matchesSearch = q.isBlank() || asset.symbol.lowercase().contains(q) || asset.description.lowercase().contains(q)
                // An asset passes if its type equals the category ignoring case, or contains the
                // category's lowercase keyword; e.g. a type "Cryptocurrency" passes "Crypto"
                // through the contains branch. A category outside the listed ones matches nothing.
                val matchesCategory = category == "All" || asset.type.equals(category, true) || when(category) {
                    "Crypto" -> asset.type.contains("crypto", true)
                    "Forex" -> asset.type.contains("forex", true)
                    "Stock" -> asset.type.contains("stock", true)
                    "Commodity" -> asset.type.contains("commodity", true)
                    "Index" -> asset.type.contains("index", true)
                    else -> false
                }
                matchesSearch && matchesCategory
            }
            .take(80)
    }

    LazyColumn(modifier = Modifier.fillMaxSize().background(G82Bg), contentPadding = PaddingValues(bottom = 14.dp)) {
        item { MarketSummary(marketState) }
        // The field holds no text of its own; each edit writes back into `search`, which re-keys
        // the filtered list above.
        item { SearchField(search = search, marketState = marketState, onValueChange = { search = it }) }
        item { CategoryChips(categories, category) { category = it } }
        item { WatchList(watchlist, marketState, onWatch, onOpenTrade) }
        item { AssetsHeader(marketState) }
        // Items are emitted by index, and AssetItem reads filtered[idx]. The indices therefore
        // always match the list captured in this composition.
        items(filtered.size) { idx -> AssetItem(filtered, idx, marketState, onWatch, onOpenTrade) }

        // Only added when nothing matched, so it follows the header directly with no asset rows
        // between.
        if (filtered.isEmpty()) {
            item { EmptyState(marketState) }
        }
    }
}

/**
 * Compact row for one watchlist symbol; the whole row is the click target.
 */
@Composable
private fun WatchRow(symbol: String, description: String, quote: MarketQuote?, onClick: () -> Unit) {
    // A missing quote counts as 0%, so it takes the mint colour, and exactly 0% also counts as
    // positive.
    val positive = (quote?.changePercent ?: 0.0) >= 0.0
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        AssetCircle(symbol, 36)
        Spacer(Modifier.width(9.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(symbol, color = G82Text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(description, color = G82Muted, fontSize = 8.sp, maxLines = 1)
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.width(85.dp), horizontalAlignment = Alignment.End) {
            // Unlike the percent text below, a missing quote still shows a formatted price of 0.0
            // rather than a dash.
            Text(formatMarketPrice(symbol, quote?.mid ?: 0.0), color = G82Text, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(if (quote == null) "—" else formatPercent(quote.changePercent), color = if (positive) G82Mint else G82Red, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * One row in the asset list. Price and change show a dash when no quote exists for the symbol.
 */
@Composable
private fun MarketListRow(asset: dk.belrabex.ai.data.MarketAsset, quote: MarketQuote?, onWatch: (String) -> Unit, onOpenTrade: (String) -> Unit) {
    val positive = (quote?.changePercent ?: 0.0) >= 0.0
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
        color = G82Panel,
        border = BorderStroke(1.dp, G82Line.copy(alpha = 0.65f))
    ) {
        // Tapping the row body both watches and opens the symbol, in that order. The star button
        // below only watches.
        Row(modifier = Modifier.fillMaxWidth().clickable { onWatch(asset.symbol); onOpenTrade(asset.symbol) }.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            AssetCircle(asset.symbol, 32)
            Spacer(Modifier.width(9.dp))
            // Weights 1.25 / 0.65 / 0.55 split the width left over after the circle, spacer and
            // 32dp button among name, price and change.
            Column(modifier = Modifier.weight(1.25f)) {
                Text(asset.symbol, color = G82Text, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(asset.description, color = G82Muted, fontSize = 7.sp, maxLines = 1)
            }
            Column(modifier = Modifier.weight(0.65f)) {
                Text(if (quote == null) "—" else formatMarketPrice(asset.symbol, quote.mid), color = G82Text, fontSize = 10.sp, maxLines = 1)
            }
            Text(if (quote != null) formatPercent(quote.changePercent) else "—", modifier = Modifier.weight(0.55f), color = if (positive) G82Mint else G82Red, fontSize = 9.sp)
            IconButton(onClick = { onWatch(asset.symbol) }, modifier = Modifier.size(32.dp).border(1.dp, G82Mint.copy(alpha = 0.55f), RoundedCornerShape(9.dp))) {
                Icon(Icons.Default.StarOutline, contentDescription = "Watch", tint = G82Mint)
            }
        }
    }
}

/**
 * Adapter with a different parameter list; `trading` is accepted but never passed on, so it has no
 * effect on the screen.
 */
@Composable
fun G82MarketsScreenV18(state: MarketUiState, trading: TradingUiState, onWatchSymbol: (String) -> Unit, onOpenSymbol: (String) -> Unit) =
    G82MarketsScreen(state, onWatchSymbol, onOpenSymbol)

@Composable
private fun MarketSummary(marketState: MarketUiState) {
    // The status reads "Live" only when there is no lastError and at least one quote; in every
    // other case the other label is shown.
    G82TopBar(if (marketState.lastError == null && marketState.quotes.isNotEmpty()) "Live" else "Forbinder")
    Row(Modifier.padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Markeder", color = G82Text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.weight(1f))
        // Shows how many quotes exist against how many assets are listed; the quote count can be
        // lower than the asset count.
        Text("${marketState.quotes.size} live kurser • ${marketState.availableAssets.size} markeder", color = G82Muted, fontSize = 9.sp)
    }
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun SearchField(search: String, marketState: MarketUiState, onValueChange: (String) -> Unit) {
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(44.dp),
        shape = RoundedCornerShape(16.dp), color = G82Panel, border = BorderStroke(1.dp, G82Line),
    ) {
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(search, onValueChange, Modifier.weight(1f), singleLine = true,
                textStyle = TextStyle(color = G82Text, fontSize = 11.sp),
                decorationBox = { inner -> if (search.isEmpty()) Text("Søg i ${marketState.availableAssets.size} markeder...", color = G82Muted, fontSize = 11.sp); inner() })
        }
    }
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun CategoryChips(categories: List<String>, selected: String, onSelect: (String) -> Unit) {
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // A chip counts as selected by plain string equality with the current category. Tapping it
        // reports that label through onSelect.
        items(categories.size) { index -> V18FilterChip(categories[index], categories[index] == selected) { onSelect(categories[index]) } }
    }
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun WatchList(symbols: List<String>, marketState: MarketUiState, onWatch: (String) -> Unit, onOpenTrade: (String) -> Unit) {
    G82Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text("Watchlist", color = G82Text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        symbols.forEach { symbol ->
            val quote = marketState.quotes[symbol]
            // The description falls back from the asset list to the quote's own description and
            // finally to the bare symbol, so a row never lacks a second line.
            val description = marketState.availableAssets.firstOrNull { it.symbol == symbol }?.description ?: quote?.description ?: symbol
            // The same tap calls onWatch and then onOpenTrade, matching a tap on a list row.
            WatchRow(symbol, description, quote) { onWatch(symbol); onOpenTrade(symbol) }
        }
    }
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun AssetsHeader(marketState: MarketUiState) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Alle markeder", color = G82Text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.weight(1f))
        // Scanner progress is shown as raw progress/total counts, e.g. "scannet 12/40", with no
        // percentage.
        Text("scannet ${marketState.scannerProgress}/${marketState.scannerTotal}", color = G82Muted, fontSize = 8.sp)
    }
}

/**
 * Assumes index is within assets' bounds; the caller guarantees this by iterating over
 * assets.size.
 */
@Composable
private fun AssetItem(assets: List<dk.belrabex.ai.data.MarketAsset>, index: Int, marketState: MarketUiState, onWatch: (String) -> Unit, onOpenTrade: (String) -> Unit) =
    MarketListRow(assets[index], marketState.quotes[assets[index].symbol], onWatch, onOpenTrade)

/**
 * With no assets loaded at all, the title shows a loading message; otherwise it shows a no-match
 * message. Either way, lastError, when present, replaces the hint text.
 */
@Composable
private fun EmptyState(marketState: MarketUiState) = G82EmptyState(
    if (marketState.availableAssets.isEmpty()) "Henter markeder..." else "Ingen markeder matcher",
    marketState.lastError ?: "Prøv en anden søgning eller kategori.",
)
