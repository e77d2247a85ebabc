/*
 * Renders the AI status block for one asset. It shows an icon, a headline built from the signal's
 * action and the asset name, an action pill, a short reason, and an explain button. When blocked
 * is true, the headline and pill show a waiting state in amber, whatever the signal's action. The
 * button only sets the shared explain flag to true. This code never sets it back to false, so the
 * caller must reset it.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.AutoSignal
import dk.belrabex.ai.data.SignalAction

@Composable
fun ColumnScope.G82SignalCard(focusSignal: AutoSignal?, blocked: Boolean, focusName: String, explain: MutableState<Boolean>) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Box(
            Modifier.size(46.dp).background(g82Mint.copy(alpha = 0.12f), RoundedCornerShape(14.dp)),
            contentAlignment = Alignment.Center
          ) { Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(25.dp), tint = g82Mint) }
          Spacer(Modifier.width(12.dp))
          // weight(1f) gives this column whatever width is left after the 46dp icon, the 12dp
          // spacer and the pill. Long headlines therefore wrap instead of pushing the pill off the
          // row.
          Column(Modifier.weight(1f)) {
            Text("AI lige nu", color = g82Text, fontSize = 14.sp, fontWeight = FontWeight.Black)
            Text(
              if (blocked) "Stærkt signal – men risikoen siger vent" else "AI " + when (focusSignal?.action) {
                SignalAction.BUY -> "hælder til køb"
                SignalAction.SELL -> "hælder til salg"
                else -> "vil afvente"
              } + " i $focusName",
              color = g82Text, fontSize = 20.sp, fontWeight = FontWeight.Black, lineHeight = 23.sp
            )
          }
          // A null signal is treated as HOLD for both the label and the tint, matching the
          // headline's fallback.
          G82Pill(
            text = if (blocked) "AFVENT" else v18ActionText(focusSignal?.action ?: SignalAction.HOLD),
            color = if (blocked) g82Amber else actionTint(focusSignal?.action ?: SignalAction.HOLD),
            filled = true
          )
        }
        Spacer(Modifier.height(10.dp))
        // Reasons longer than two lines are cut off without an ellipsis.
        Text(v18HumanReason(focusSignal), color = g82Muted, fontSize = 11.sp, lineHeight = 15.sp, maxLines = 2)
        Spacer(Modifier.height(10.dp))
        // The label fills the button's width and is centred, so a long label is shortened with an
        // ellipsis on one line.
        OutlinedButton(
          onClick = { explain.value = true },
          colors = ButtonDefaults.outlinedButtonColors(contentColor = g82Mint),
          border = BorderStroke(1.dp, g82Mint),
          shape = RoundedCornerShape(12.dp)
        ) { Text("Hvorfor denne AI-anbefaling?", maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center) }
}
