/*
 * Draws a card of ranked opportunity candidates inside a lazy list item, with a header action that
 * calls onOpenOpportunities. Each candidate row resolves its display name from the market's asset
 * list and calls onOpenTrade with its symbol when tapped. One portfolio-wide risk flag switches
 * the subtitle, colours, sparkline and pill of every row at once.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.OpportunityCandidate
import dk.belrabex.ai.data.TradingUiState

@Composable
fun LazyItemScope.G82OpportunityItem(
    onOpenOpportunities: () -> Unit,
    opportunities: List<OpportunityCandidate>,
    marketState: MarketUiState,
    tradingState: TradingUiState,
    onOpenTrade: (String) -> Unit
) {
    run {
        G82Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            G82SectionTitle("Bedste muligheder lige nu", "Se alle", onAction = onOpenOpportunities)
            Spacer(Modifier.height(5.dp))
            // An empty list shows one fixed message instead of rows, while the header action stays
            // usable.
            if (opportunities.isEmpty()) {
                Text("AI scanner markedet. Der er ingen kandidat, som er stærk nok lige nu.", color = G82Muted, fontSize = 11.sp, lineHeight = 15.sp)
            } else {
                opportunities.forEachIndexed { index, o ->
                    val info = marketState.availableAssets.firstOrNull { it.symbol == o.symbol }
                    val displayName = v18DisplayName(o.symbol, info?.description)
                    // The flag comes from the portfolio, not the candidate, so all rows share the
                    // same blocked state.
                    val blocked = tradingState.portfolioRisk.blocked
                    // The click is applied before the padding, so the padded area also responds to
                    // taps.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable { onOpenTrade(o.symbol) }.padding(vertical = 9.dp)) {
                        // The rank is shown 1-based: index 0 shows "1".
                        Text("${index + 1}", modifier = Modifier.width(24.dp), color = G82Muted, fontSize = 12.sp)
                        AssetCircle(o.symbol, size = 34)
                        Spacer(Modifier.width(9.dp))
                        // weight(1f) gives the text column the width left over after the
                        // fixed-width items.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(displayName, color = G82Text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text(if (blocked) "Stærk kandidat · blokeret pga. risiko" else "Stærk kandidat", color = if (blocked) G82Amber else G82Muted, fontSize = 9.sp)
                        }
                        SolidSparkline(positive = !blocked, modifier = Modifier.width(45.dp).height(20.dp), accent = if (blocked) G82Amber else G82Mint)
                        Spacer(Modifier.width(10.dp))
                        G82Pill(if (blocked) "AFVENT" else "KØB", if (blocked) G82Amber else G82Mint, filled = true)
                    }
                    // Dividers go only between rows: with three candidates, lastIndex is 2, so
                    // dividers follow indices 0 and 1.
                    if (index < opportunities.lastIndex) HorizontalDivider(color = G82Line.copy(alpha = 0.65f))
                }
            }
        }
    }
}
