/*
 * Renders the alerts settings group as three on/off toggles separated by faded dividers. Each
 * toggle reads and writes its own caller-owned MutableState, so flipping a switch recomposes
 * whatever observes that state.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.AlertsSection(
    signalsOn: MutableState<Boolean>,
    newsOn: MutableState<Boolean>,
    positionsOn: MutableState<Boolean>
) {
    SettingsSection("Alerts & Notifications", Icons.Outlined.Notifications) {
        // The callback writes the new Boolean straight back into the same state; nothing is saved
        // here.
        ToggleSetting("Trade Signals", "AI opportunity and signal updates", signalsOn.value) { signalsOn.value = it }
        HorizontalDivider(color = G82Line.copy(alpha = 0.65f))
        ToggleSetting("Market News", "Important market and macro events", newsOn.value) { newsOn.value = it }
        HorizontalDivider(color = G82Line.copy(alpha = 0.65f))
        ToggleSetting("Position Updates", "Open position and risk alerts", positionsOn.value) { positionsOn.value = it }
    }
}
