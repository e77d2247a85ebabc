/*
 * Renders the home screen's opportunities section as a composable extension on ColumnScope, so its
 * children stack inside the caller's Column. It shows a scanner progress line, then up to two
 * ranked BUY opportunities, or an empty-state message when there are none. When fewer than two
 * opportunities exist, scanner candidates not already listed fill the remaining slots. Two summary
 * lines close the section, for the top momentum candidate and the highest-confidence opportunity.
 * Each clickable row passes its symbol to onOpenTrade.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

import kotlin.collections.take
import kotlin.ranges.coerceAtLeast

/**
 * The opportunities list drives the ranked rows and the filler count, while allOpportunities is
 * read only for the closing confidence line, so the two lists may differ.
 */
@Composable
fun ColumnScope.G82HomeOpportunitiesContent(
        marketState: MarketUiState,
        opportunities: List<OpportunityCandidate>,
        allOpportunities: List<OpportunityCandidate>,
        onOpenTrade: (String) -> Unit,
        onOpenOpportunities: () -> Unit,
    ) {
        G82SectionTitle("Best BUY Opportunities", "See all", onOpenOpportunities)
        // The denominator never falls below the number of available assets: with scannerTotal 0
        // and 40 assets, a progress of 12 reads as 12/40.
        Text(
            "Scanning ${marketState.scannerProgress}/${marketState.scannerTotal.coerceAtLeast(marketState.availableAssets.size)} markets • quant validates the strongest setups",
            color = G82Muted,
            fontSize = 9.sp,
        )
        Spacer(Modifier.height(6.dp))
        if (opportunities.isEmpty()) {
            Column(modifier = Modifier.padding(vertical = 14.dp)) {
                Text("No validated BUY signal right now", color = G82Amber, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(
                    "G82 keeps scanning the full market instead of filling this list with WAIT. ${marketState.scannerCandidates.size} candidates are being ranked.",
                    color = G82Muted,
                    fontSize = 9.sp,
                    lineHeight = 12.sp,
                )
            }
        } else {
            // Only the first two entries are shown, and each is labelled by its position, with
            // index 0 getting the top label.
            opportunities.take(2).forEachIndexed { index, opportunity ->
                Text(if (index == 0) "Bedste BUY nu" else "Næstbedste BUY", color = G82Mint, fontSize = 10.sp)
                OpportunityHomeRow(opportunity) { onOpenTrade(opportunity.symbol) }
                if (index != opportunities.lastIndex) {
                    HorizontalDivider(color = G82Line.copy(alpha = 0.7f))
                }
            }
        }
        // Fill up to two rows with scanner candidates that are not already listed
        if (opportunities.size < 2) {
            // Candidates are matched against the listed opportunities by symbol, and the number
            // shown is 2 minus the list size. One opportunity leaves one slot, and none leaves
            // two, which then appear under the empty-state message.
            marketState.scannerCandidates.filter { candidate -> opportunities.none { it.symbol == candidate.symbol } }
                .take(2 - opportunities.size)
                .forEach { candidate ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onOpenTrade(candidate.symbol) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            candidate.symbol,
                            modifier = Modifier.weight(1f),
                            color = G82Text,
                            fontSize = 12.sp,
                        )
                        Text(
                            "Kandidat · momentum ${formatPercent(candidate.changePercent)}",
                            color = G82Amber,
                            fontSize = 9.sp,
                        )
                    }
                }
        }
        // maxByOrNull yields null on an empty candidate list, so the line is omitted; on ties the
        // first maximum wins.
        marketState.scannerCandidates.maxByOrNull { it.changePercent }?.let { highest ->
            Text(
                "Stærkeste momentum: ${highest.symbol} ${formatPercent(highest.changePercent)}",
                color = G82Text,
                fontSize = 10.sp,
                modifier = Modifier.clickable { onOpenTrade(highest.symbol) },
            )
        }
        // The entry is taken from allOpportunities, so it may carry an action other than BUY, and
        // that action is printed alongside its confidence.
        allOpportunities.maxByOrNull { it.confidence }?.let { highest ->
            Text(
                "Højeste confidence: ${highest.symbol} ${highest.confidence}% · ${highest.action}",
                color = G82Muted,
                fontSize = 10.sp,
                modifier = Modifier.clickable { onOpenTrade(highest.symbol) },
            )
        }
    }
