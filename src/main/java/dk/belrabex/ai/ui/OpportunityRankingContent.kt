/*
 * Renders a ranking of up to three opportunity candidates inside the caller's column, or a
 * placeholder line while the list is empty. Each candidate becomes one tappable row. The left side
 * holds the symbol, an action pill, an optional disagreement pill and a short reason. The score
 * sits on the right, tinted with the same colour as the action. Every row calls the same
 * onOpenTrade callback, so a tap does not say which candidate was chosen.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.OpportunityCandidate
import dk.belrabex.ai.data.SignalAction

/**
 * Declared on ColumnScope so the rows are emitted straight into the caller's column rather than a
 * new one.
 */
@Composable
internal fun ColumnScope.OpportunityRankingContent(
    opportunities: List<OpportunityCandidate>,
    onOpenTrade: () -> Unit
) {
    // An empty list shows a status line instead of nothing, so the section never collapses to zero
    // height.
    if (opportunities.isEmpty()) {
        Text(
            text = "Building cross-market opportunity ranking…", modifier = Modifier.padding(
                vertical = 12.dp
            ), color = textSecondary, fontSize = 10.sp
        )
    } else {
        // List order is taken as the ranking and is not sorted here: with five candidates, only
        // indices 0 to 2 are drawn.
        opportunities.take(3).forEachIndexed { index, candidate ->
            val action = candidate.action
            // HOLD is shown as WAIT. This when and the colour mapping below are expressions with
            // no else branch, so a new SignalAction value needs a branch in both.
            val actionLabel = when (action) {
                SignalAction.BUY -> "BUY"
                SignalAction.SELL -> "SELL"
                SignalAction.HOLD -> "WAIT"
            }
            val actionColor = when (action) {
                SignalAction.BUY -> green
                SignalAction.SELL -> red
                SignalAction.HOLD -> amber
            }
            // clickable comes before padding, so the tap area also covers the 10dp vertical
            // padding.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onOpenTrade() }.padding(
                    vertical = 10.dp
                ), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all leftover width, which pushes the score
                // column to the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = candidate.symbol,
                            color = textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(
                            modifier = Modifier.width(
                                width = 8.dp
                            )
                        )
                        StatusPill(actionLabel, actionColor, true)
                        // The second pill appears only when modelAgreement is false; agreeing
                        // candidates show the action pill alone.
                        if (!candidate.modelAgreement) {
                            Spacer(
                                modifier = Modifier.width(
                                    width = 6.dp
                                )
                            )
                            StatusPill("DISAGREE", amber, true)
                        }
                    }
                    Spacer(
                        modifier = Modifier.height(
                            height = 4.dp
                        )
                    )
                    // Long reasons are capped at two lines so every row keeps a bounded height.
                    Text(
                        text = candidate.reason,
                        color = textSecondary,
                        fontSize = 9.sp,
                        maxLines = 2
                    )
                }
                Column(
                    horizontalAlignment = Alignment.End
                ) {
                    // The score is printed with its plain toString, with no rounding or unit.
                    Text(
                        text = candidate.opportunityScore.toString(),
                        color = actionColor,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "opportunity",
                        color = textSecondary,
                        fontSize = 8.sp
                    )
                }
            }
            // Separator between shown rows, none after the last one
            if (index < minOf(
                    2,
                    opportunities.lastIndex
                )
            ) {
                // The bound is capped at 2 because three rows are shown at most. With five
                // candidates, rows 0 and 1 get a divider; with two candidates, lastIndex is 1, so
                // only row 0 does.
                HorizontalDivider(
                    color = divider.copy(alpha = 0.7f)
                )
            }
        }
    }
}
