/*
 * Draws a row with a purple calendar icon tile beside three text lines about the next economic
 * event, and falls back to fixed placeholder text when the event is null. The event's time string
 * goes through formatEventTime, which reads it as an ISO-8601 instant and shows it in the device's
 * time zone, or shows the raw string if parsing fails.
 */
package dk.belrabex.ai.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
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

/** Card body for the next high-impact economic event; shows placeholder text when no event is known. */
@Composable
fun ColumnScope.G82HomeNextEventCard(nextEvent: EconomicEvent?) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    Box(
      Modifier
        .size(42.dp)
        .background(G82Purple.copy(alpha = 0.22f), RoundedCornerShape(12.dp)),
      contentAlignment = Alignment.Center
    ) { Icon(Icons.Outlined.CalendarMonth, null, Modifier.size(23.dp), tint = Color(0xFFBE8BFF)) }
    Spacer(Modifier.width(12.dp))
    // weight(1f) gives the text column whatever width is left after the 42dp tile and the 12dp
    // spacer, and maxLines = 1 keeps each line to a single row.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Text("Next High-Impact Event", color = Color(0xFFD192FF), fontSize = 10.sp, fontWeight = FontWeight.Bold)
      Text(nextEvent?.name ?: "Waiting for macro calendar", color = G82Text, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
      // A missing forecast or previous value is shown as a dash, so a null forecast with previous
      // "3.1%" renders as "<time>  •  Forecast —  •  Previous 3.1%".
      Text(nextEvent?.let { "${formatEventTime(it.time)}  •  Forecast ${it.forecast ?: "—"}  •  Previous ${it.previous ?: "—"}" } ?: "Live calendar will update automatically", color = G82Muted, fontSize = 8.sp, maxLines = 1)
    }
  }
}

fun formatEventTime(value: String): String = try {
    // withZone is required because an Instant carries no calendar fields, and formatting day,
    // month and hour from it without a zone would throw.
    val formatter = DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault())
    formatter.format(Instant.parse(value))
} catch (_: Throwable) {
    // Any failure, such as a string that is not an ISO-8601 instant, returns the input unchanged,
    // so the card shows the time exactly as received instead of crashing.
    value
}
