/*
 * Draws the body of one market card, stacked into the caller's column. The first row shows the
 * market's icon tile, name, display symbol, feed status and signal badge. Below it come the price
 * and percent change beside a mini line chart, then a bid/ask row that appears only once a quote
 * exists. Last are an AI confidence bar and a full-width trade button. All values come in from the
 * caller as `meta`, a nullable `quote`, `status` and `positive`; nothing is computed or stored
 * here beyond formatting.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.MarketQuote

/**
 * As a ColumnScope extension it must be called inside a Column, and each top-level child is placed
 * vertically in that column.
 */
@Composable
internal fun ColumnScope.MarketRowContent(
    quote: MarketQuote?,
    onOpenTrade: () -> Unit,
    meta: MarketMeta,
    status: String,
    positive: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // One `iconColor` serves both the tile, at 15% alpha, and the glyph, at full strength.
        Box(
            Modifier.size(42.dp).background(meta.iconColor.copy(alpha = 0.15f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) { Text(meta.icon, color = meta.iconColor, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold) }
        Spacer(Modifier.width(12.dp))
        // Weight 1 takes all leftover width, which pushes the badge to the far right.
        Column(Modifier.weight(1f)) {
            Text(meta.name, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(meta.displaySymbol, color = TextSecondary, fontSize = 10.sp)
                Spacer(Modifier.width(7.dp))
                // Only the exact string "LIVE" is green; any other status, including "live", is
                // amber.
                Text(status, color = if (status == "LIVE") Green else Amber, fontSize = 9.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The flag is true only for exactly "BUY"; "SELL" and any other signal pass false.
        TradeBadge(meta.signal, meta.signal == "BUY")
    }
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.width(120.dp)) {
            // With no quote the price is formatted from 0.0, so a zero price shows rather than a
            // blank. The fixed 120dp width keeps the charts aligned across rows.
            Text(formatMarketPrice(meta.symbol, quote?.mid ?: 0.0), color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            // The colour follows the caller's `positive`, not the sign of `changePercent`, even
            // while waiting for the feed.
            Text(if (quote == null) "Waiting for feed…" else formatPercent(quote.changePercent), color = if (positive) Green else Red, fontSize = 12.sp)
        }
        MiniLineChart(positive, Modifier.weight(1f).height(44.dp).padding(horizontal = 10.dp))
    }
    // The row height grows by this row when the first quote arrives.
    if (quote != null) {
        Spacer(Modifier.height(7.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text("Bid ${formatMarketPrice(meta.symbol, quote.bid)}", color = TextSecondary, fontSize = 9.sp)
            Spacer(Modifier.weight(1f))
            Text("Ask ${formatMarketPrice(meta.symbol, quote.ask)}", color = TextSecondary, fontSize = 9.sp)
        }
    }
    Spacer(Modifier.height(9.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("AI Confidence", color = TextSecondary, fontSize = 10.sp); Spacer(Modifier.width(10.dp))
        // Confidence is read as a percent, so 85 fills 0.85 of the track. Only "SELL" turns the
        // bar red, while the badge treats every non-"BUY" signal alike.
        LinearProgressIndicator(
            progress = { meta.confidence / 100f },
            modifier = Modifier.weight(1f).height(5.dp),
            color = if (meta.signal == "SELL") Red else Green,
            trackColor = Surface3,
        )
        Spacer(Modifier.width(8.dp)); Text("${meta.confidence}%", color = TextSecondary, fontSize = 10.sp)
    }
    Spacer(Modifier.height(10.dp))
    // The label is fixed whatever the signal; a click simply calls `onOpenTrade`.
    Button(
        onClick = onOpenTrade,
        modifier = Modifier.fillMaxWidth().height(40.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Surface3, contentColor = Green),
    ) { Text("AI Trades Only", fontWeight = FontWeight.SemiBold) }
}
