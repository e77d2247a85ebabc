/*
 * Renders the signal string as large, centred, black-weight text in the caller's tint, with
 * vertical padding that gives it room inside the card. The string is shown as given, with no
 * formatting.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SignalTextContent(signalText: String, signalTint: Color) {
    Text(
        signalText,
        Modifier.padding(vertical = 14.dp),
        color = signalTint,
        fontSize = 24.sp,
        fontWeight = FontWeight.Black,
        textAlign = TextAlign.Center
    )
}
