/*
 * Renders the body of a swing-setup card inside the caller's column: a loading message while the
 * ranked list is empty, otherwise one row for each of its first three entries. Each row maps the
 * entry's action to a label and accent color and shows the symbol, lead reason, model probability,
 * horizon and confidence. Tapping any row calls onOpenTrade. Dividers separate the rows but never
 * follow the last one shown.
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
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.SignalAction
import dk.belrabex.ai.data.SwingAnalysis

/** Card content of [HomeScreen] listing the top three ranked swing setups. */
@Composable
fun ColumnScope.HomeScreenSwingRowsContent(
    swingRanked: List<SwingAnalysis>,
    onOpenTrade: () -> Unit,
) {
        run {
            // An empty list shows the loading text instead of an empty card.
            if (swingRanked.isEmpty()) {
                Text(
                    "Loading daily candles, macro and news…",
                    color = textSecondary,
                    fontSize = 10.sp,
                    modifier = Modifier.padding(vertical = 12.dp),
                )
            } else {
                // take(3) also copes with shorter lists, and index feeds the divider check at the
                // end of each row.
                swingRanked.take(3).forEachIndexed { index, swing ->
                    val label = when (swing.action) {
                        SignalAction.BUY -> "BUY"
                        SignalAction.SELL -> "SELL"
                        // HOLD is shown to the user as WAIT, in amber.
                        SignalAction.HOLD -> "WAIT"
                    }
                    val color = when (swing.action) {
                        SignalAction.BUY -> green
                        SignalAction.SELL -> red
                        SignalAction.HOLD -> amber
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onOpenTrade() }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the text column the leftover width, which pushes the
                        // confidence column to the right edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(swing.symbol, color = textPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                Spacer(Modifier.width(8.dp))
                                StatusPill(label, color, true)
                            }
                            Spacer(Modifier.height(4.dp))
                            // Falls back to a fixed line when reasons is empty, and maxLines = 1
                            // keeps each row's reason to a single line.
                            Text(
                                swing.reasons.firstOrNull() ?: "Daily model ready",
                                color = textSecondary,
                                fontSize = 9.sp,
                                maxLines = 1,
                            )
                            // upProbability is scaled to a whole percent, so 0.634 becomes "Model
                            // up 63%".
                            Text(
                                "Model up ${"%.0f".format(swing.upProbability * 100)}% • ${swing.horizon}",
                                color = textSecondary,
                                fontSize = 9.sp,
                            )
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            // confidence is printed unscaled with a percent sign, unlike
                            // upProbability above.
                            Text(
                                "${swing.confidence}%",
                                color = color,
                                fontWeight = FontWeight.Bold,
                                fontSize = 18.sp,
                            )
                            Text("confidence", color = textSecondary, fontSize = 8.sp)
                        }
                    }
                    // Draws a divider after every shown row but the last. With five entries,
                    // minOf(2, 4) = 2 puts dividers after rows 0 and 1. With two entries, minOf(2,
                    // 1) = 1 puts one after row 0 only.
                    if (index < minOf(2, swingRanked.lastIndex)) {
                        HorizontalDivider(color = divider.copy(alpha = 0.7f))
                    }
                }
            }
        }
    }
