/*
 * Renders one timeframe label as small, bold, centered text whose color shows whether that option
 * is selected.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TimeframeLabel(selected: Boolean, label: String) {
    // Only the color depends on selected, so changing the selection never changes the label's size
    // or layout.
    Text(
        label,
        modifier   = Modifier.padding(vertical = 8.dp),
        color      = if (selected) G82Mint else G82Muted,
        fontSize   = 9.sp,
        fontWeight = FontWeight.Bold,
        textAlign  = TextAlign.Center,
    )
}
