/*
 * Draws the app settings menu row and, while the open key equals "settings", an expanded area
 * holding only the paper reset button.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Menu row that toggles the app settings section open or closed
@Composable
fun LazyItemScope.SettingsItem(open: MutableState<String?>, onResetPaper: (Double) -> Unit) {
    // This row uses the same toggle as the notifications row, under the key "settings", and a
    // second click clears the key to null.
    V18MenuRow(icon = Icons.Outlined.Settings, title = "App indstillinger", sub = "Sprog · tema · layout", selected = open.value=="settings", onClick = { open.value = if (open.value=="settings") null else "settings" })
    // onResetPaper is forwarded untouched.
    if (open.value=="settings") V18Expand { ResetPaperExpand(onResetPaper) }
}
