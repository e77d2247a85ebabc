/*
 * Draws the two header items at the top of the trade screen's lazy list, both reading only the
 * state passed in. AccountHero shows the brand, a PAPER/LIVE pill and two account-mode buttons,
 * all derived from tradingState.mode. A tap only reports the chosen mode through onModeChange, so
 * the selection changes once the caller supplies a new TradingUiState. TradeQuoteHeaderItem draws
 * the current symbol, price, change and bid/ask from a quote that may still be null, with fallback
 * text for each field. It reads symbolState but never writes it, and writes timeframeState only
 * when a timeframe chip is tapped.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.MarketAnalysis
import dk.belrabex.ai.data.MarketAsset
import dk.belrabex.ai.data.MarketQuote
import dk.belrabex.ai.data.TradingUiState

/**
 * The account header: brand, PAPER/LIVE pill and the two account-mode buttons. It reads the
 * TradingUiState snapshot it is given.
 */
@Composable
fun LazyItemScope.AccountHero(
    tradingState: TradingUiState,
    onModeChange: (AccountMode) -> Unit,
) {
        // run only executes its lambda once and adds no layout, so the Column is the item's whole
        // content.
        run {
            Column(Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 10.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically) {
                    PulseBrand(true)
                    Spacer(modifier = Modifier.weight(1f))
                    // Text and colour come from the same test: PAPER gives "PAPER" in blue, and
                    // every other mode, LIVE included, falls to the else branch and gives "LIVE"
                    // in red.
                    StatusPill(
                        text = if (tradingState.mode == AccountMode.PAPER) 
                            "PAPER"
                else "LIVE",
                        color = if (tradingState.mode == AccountMode.PAPER) 
                            blue else red,
                        true)
                }
                Spacer(modifier = Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // Both buttons take weight(1f), so they split the row width equally. A click
                    // passes the fixed target mode to the caller and does not change selection
                    // here.
                    AccountModeButton(
                        label = "Paper Account",
                        selected = tradingState.mode == AccountMode.PAPER,
                        accent = blue,
                        modifier = Modifier.weight(1f),
                        onClick = { onModeChange(AccountMode.PAPER) })
                    AccountModeButton(
                        label = "Real Money",
                        selected = tradingState.mode == AccountMode.LIVE,
                        accent = red,
                        modifier = Modifier.weight(1f),
                        onClick = { onModeChange(AccountMode.LIVE) })
                }
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    }

/** The instrument header: badge, symbol, status, price, change, bid/ask and the 1h/4h selector. */
@Composable
fun LazyItemScope.TradeQuoteHeaderItem(
    quote: MarketQuote?,
    positive: Boolean,
    marketOpen: Boolean,
    symbolShort: Map<String, String>,
    symbolState: MutableState<String>,
    assetMeta: MarketAsset?,
    analysis: MarketAnalysis?,
    timeframeState: MutableState<String>
) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(green.copy(alpha = 0.12f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The badge looks up the short code for the current symbol. A symbol missing
                    // from symbolShort shows "MKT".
                    Text(
                        symbolShort[symbolState.value] ?: "MKT",
                        color = green,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        symbolState.value,
                        color = textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The subtitle is chosen in order: the asset metadata description, then the
                    // quote's description, then the symbol. With neither metadata nor a quote, the
                    // symbol appears on both lines.
                    Text(
                        assetMeta?.description ?: (if (quote != null) quote.description else symbolState.value),
                        color = textSecondary,
                        fontSize = 11.sp,
                        maxLines = 1
                    )
                }
                Spacer(Modifier.weight(1f))
                // quoteStatus is given the quote even when it is null. The pill colour depends
                // only on marketOpen: green when open, amber otherwise.
                StatusPill(quoteStatus(quote), if (marketOpen) green else amber, true)
                Spacer(Modifier.width(8.dp))
                Icon(Icons.Default.Star, null, tint = amber)
            }
            Spacer(Modifier.height(12.dp))
            // Before the first quote, mid falls back to 0.0, so a formatted zero is shown while
            // the line below reads "Connecting...". The symbol is passed to every price formatting
            // call on this screen.
            Text(
                formatMarketPrice(symbolState.value, quote?.mid ?: 0.0),
                color = textPrimary,
                fontSize = 34.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // The colour follows the caller's positive flag, not the sign of changePercent, so the
            // caller must keep the two consistent. While quote is null the text is "Connecting..."
            // but the colour still follows that flag.
            Text(
                if (quote == null) "Connecting..." else formatPercent(quote.changePercent),
                color = if (positive) green else red,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // The bid/ask line and its spacer appear only once a quote exists, so the header grows
            // taller when data arrives.
            if (quote != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    "Bid ${formatMarketPrice(symbolState.value, quote.bid)}   Ask ${formatMarketPrice(symbolState.value, quote.ask)}",
                    color = textSecondary,
                    fontSize = 10.sp
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each chip writes its own label into timeframeState, and the shared state makes
                // every reader recompose. Highlighting is an equality test, so a stored value
                // other than "1h" or "4h" leaves neither chip highlighted.
                listOf("1h", "4h").forEach { tf ->
                    Box(
                        modifier = Modifier
                            .clickable { timeframeState.value = tf }
                            .background(
                                if (timeframeState.value == tf) greenSoft else surface2,
                                RoundedCornerShape(9.dp)
                            )
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            tf,
                            color = if (timeframeState.value == tf) green else textSecondary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                Spacer(Modifier.weight(1f))
                // The pill reads "MODEL LOADING" in amber while analysis is null and "ML + QUANT"
                // in green once an analysis is present.
                StatusPill(if (analysis == null) "MODEL LOADING" else "ML + QUANT", if (analysis == null) amber else green, true)
            }
        }
        // This spacer sits after the Column, not inside it, so the Column's horizontal padding
        // does not apply to it.
        Spacer(Modifier.height(12.dp))
    }
