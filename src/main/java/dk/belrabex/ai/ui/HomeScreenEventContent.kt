/*
 * Shows one home-screen block inside the caller's column. It displays either a card for the next
 * high-impact economic event or a short notice that none is loaded. A "Risk watch" section follows
 * when the top-ranked analysis has a risk to show. It keeps no state of its own and reads only its
 * two parameters, shared colours, StatusPill and formatEventTime.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.EconomicEvent
import dk.belrabex.ai.data.MarketAnalysis

/**
 * A null nextEvent selects the fallback notice. From ranked, only the first analysis's first risk
 * is used.
 */
@Composable
fun ColumnScope.HomeScreenEventContent(
    nextEvent: EconomicEvent?,
    ranked: List<MarketAnalysis>
) {
    if (nextEvent != null) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(Color(0xFF6A35F4).copy(alpha = .28f), RoundedCornerShape(11.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Outlined.Notifications,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFFB99BFF)
                )
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives this column the width left after the 38dp icon box and 12dp spacer,
            // so long event names wrap instead of overflowing the row.
            Column(modifier = Modifier.weight(1f)) {
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Next high-impact event",
                        color = TextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The weighted spacer pushes the currency pill to the right edge of the header
                    // row.
                    Spacer(Modifier.weight(1f))
                    StatusPill(nextEvent.currency, Amber, true)
                }
                Spacer(Modifier.height(5.dp))
                Text(
                    nextEvent.name,
                    color = TextPrimary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    formatEventTime(nextEvent.time),
                    color = TextSecondary,
                    fontSize = 10.sp
                )
                // A null forecast hides the whole line, while a null previous only shows a dash:
                // forecast "2.1%" with no previous gives "Forecast 2.1% • Previous —".
                if (nextEvent.forecast != null) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "Forecast ${nextEvent.forecast} • Previous ${nextEvent.previous ?: "—"}",
                        color = TextSecondary,
                        fontSize = 9.sp
                    )
                }
            }
        }
    } else {
        Text(
            "No high-impact macro events loaded yet.",
            color = TextSecondary,
            fontSize = 11.sp
        )
    }

    // An empty ranked list, or a first analysis with no risks, yields null and skips the section,
    // even if later analyses have risks.
    val topRisk = ranked.firstOrNull()?.risks?.firstOrNull()
    if (topRisk != null) {
        // The spacing and divider are drawn only with the risk text, so no stray divider appears
        // without it.
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = Divider)
        Spacer(Modifier.height(10.dp))
        Text("Risk watch", color = Amber, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Text(topRisk, color = TextSecondary, fontSize = 10.sp, lineHeight = 14.sp)
    }
}
