/*
 * Draws the notifications menu row and, under it, the notification toggles, shown only while the
 * shared open key equals "noti".
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Menu row that toggles the notification settings section open or closed
@Composable
fun LazyItemScope.NotificationsItem(
    open: MutableState<String?>,
    signalsOn: MutableState<Boolean>,
    newsOn: MutableState<Boolean>,
    positionsOn: MutableState<Boolean>,
) {
    // A click clears the key to null if it is "noti"; otherwise it overwrites any other key with
    // "noti", so rows sharing one state show one section at a time.
    V18MenuRow(icon = Icons.Outlined.Notifications, title = "Notifikationer", sub = "Signaler · nyheder · positioner", selected = open.value=="noti", onClick = { open.value = if (open.value=="noti") null else "noti" })
    // The three switch states pass through unchanged, so this row decides only whether they are
    // visible.
    if (open.value=="noti") V18Expand { NotificationsExpand(signalsOn, newsOn, positionsOn) }
}
