/*
 * Shows one full-width outlined button with red text and a red border at 70% opacity; pressing it
 * hands a fixed amount to the caller's reset callback.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Resets the paper trading account to a starting balance of 10 000
@Composable
fun ColumnScope.ResetPaperExpand(onResetPaper: (Double) -> Unit) {
    // Each click passes the same hard-coded 10_000.0, and no confirmation step happens here, so
    // whatever onResetPaper does runs on a single tap.
    OutlinedButton(onClick={onResetPaper(10_000.0)}, modifier=Modifier.fillMaxWidth(),
        border=BorderStroke(1.dp, G82Red.copy(alpha=0.7f)),
        colors=ButtonDefaults.outlinedButtonColors(contentColor=G82Red)) { Text("Nulstil paper trading") }
}
