/*
 * Renders the top section of a lazy list item: a Markets button, a count of tradable markets, and
 * a horizontally scrolling row of symbol chips. The button only sets the shared picker flag to
 * true. Each chip writes its symbol into the caller's symbol state and then calls the watch
 * callback. Every chip compares itself with that same state to choose its highlighted or plain
 * colours, so one tap restyles the whole row on the next recomposition.
 */
package dk.belrabex.ai.ui

import androidx.compose.material3.Surface
import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.MarketUiState

/**
 * The market button, the market count and the quick-symbol chips; the two MutableState values are
 * shared with the caller and written through.
 */
@Composable
fun LazyItemScope.TradeScreenItem(
    onWatchSymbol: (String) -> Unit,
    marketState: MarketUiState,
    showMarketPicker: MutableState<Boolean>,
    quickSymbols: List<String>,
    symbol: MutableState<String>,
    symbolShort: Map<String, String>
) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The click lambda is remembered with showMarketPicker as its key, so the same
                // instance is reused while the state object stays the same.
                Button(
                    onClick = remember(showMarketPicker) { { showMarketPicker.value = true } },
                    shape = RoundedCornerShape(10.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = GreenSoft,
                            contentColor = Green
                        ),
                    contentPadding =
                        PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    content = { Text("Markets") }
                )
                Spacer(modifier = Modifier.width(10.dp))
                // The count comes straight from availableAssets.size; for example, 42 assets reads
                // "42 tradable markets".
                Text(
                    text = "${marketState.availableAssets.size} tradable markets",
                    color = TextSecondary,
                    fontSize = 10.sp
                )
            }

            Spacer(modifier = Modifier.height(8.dp))
            // The 18dp content padding matches the Row above, so the first chip lines up with the
            // Markets button.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                // Row content is only rebuilt when the callback, the chips' symbols or names change.
                content = remember<LazyListScope.() -> Unit>(onWatchSymbol, quickSymbols, symbol, symbolShort) {
                    {
                        // With key = null, items are identified by position rather than by symbol.
                        // An empty quickSymbols gives an empty row.
                        items(count = quickSymbols.size, key = null, itemContent = {
                            quickSymbolItem(quickSymbols, onWatchSymbol, symbol, symbolShort, it)
                        })
                    }
                }
            )
        }
        // This spacer sits outside the Column, so its 12dp gap falls below the whole section.
        Spacer(modifier = Modifier.height(12.dp))
    }

/** One quick-symbol chip: tapping it selects and watches the symbol. */
@Composable
fun quickSymbolItem(quickSymbols: List<String>, onWatchSymbol: (String) -> Unit, symbol: MutableState<String>, symbolShort: Map<String, String>, index: Int) {
    // The index comes from items(count = quickSymbols.size), so it stays within the list that was
    // captured.
    val sym = quickSymbols[index]
    // The state is written before onWatchSymbol runs, so the callback already sees the new
    // selection. Tapping the chip that is already selected calls the callback again. The 999dp
    // corner radius gives a pill shape.
    Surface(
        onClick = { symbol.value = sym; onWatchSymbol(sym) },
        shape = RoundedCornerShape(999.dp),
        color = if (sym == symbol.value) accentSoft else surface2,
        border = BorderStroke(1.dp, if (sym == symbol.value) accent else divider),
    ) {
        // Short names fall back to the full symbol when symbolShort has no entry. For example,
        // with only "BTCUSDT" to "BTC" mapped, "ETHUSDT" is shown unchanged.
        Text(symbolShort[sym] ?: sym, modifier = Modifier.padding(horizontal = 13.dp, vertical = 9.dp), color = if (sym == symbol.value) accent else textSecondary, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
    }
}
