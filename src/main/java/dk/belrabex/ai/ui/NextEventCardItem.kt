/*
 * Draws one lazy-list card for the coming economic event: a count of whole days left, coloured by
 * how soon the event is, beside a label and a one-line summary of currency, importance and
 * forecast. impactRu turns importance into Russian text, and a spacer after the card keeps it
 * apart from the next list item.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dk.belrabex.ai.data.EconomicEvent
import dk.belrabex.ai.data.hoursUntil

@Composable
private fun LazyItemScope.NextEventCardItem(nextEvent: EconomicEvent) {
        G82Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
        ){
            // Whole days until the event, never negative
            val days = ((hoursUntil(nextEvent.time) ?: 0.0) / 24.0).toLong().coerceAtLeast(0)
            // Days 0 to 2 are red, 3 to 7 amber, and later ones tertiary; for example, 60 hours
            // left truncates to 2 days (red) and 100 hours to 4 (amber). A null from hoursUntil
            // counts as 0 days, so it shows red.
            val severity = if (days <= 2) G82Red else if (days <= 7) G82Amber else G82TextTertiary
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ){
                Text("$days", color = severity, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                // Weight 1f gives the text column all the width the day count leaves over.
                Column(Modifier.weight(1f)){
                    Text("на календаре экономических событий", color = G82TextTertiary, style = MaterialTheme.typography.labelSmall)
                    // A null forecast shows as n/a, and a long summary is cut to one line with an
                    // ellipsis.
                    Text("${nextEvent.currency} · ${impactRu(nextEvent.importance)} · Прогноз: ${nextEvent.forecast ?: "n/a"}", maxLines = 1, overflow = TextOverflow.Ellipsis, color = G82TextPrimary, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
    }

/** The event's importance in the card's language; other values are shown as they come. */
private fun impactRu(impact: String): String = when (impact.lowercase()) {
    "high" -> "высокая важность"
    "medium" -> "средняя важность"
    "low" -> "низкая важность"
    else -> impact
}
