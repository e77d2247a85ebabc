/*
 * Shows three labelled switches for notification categories, each bound by property delegation to
 * a caller-owned MutableState, so a flip writes straight into that state and the values last as
 * long as the caller keeps those state objects.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
fun ColumnScope.NotificationsExpand(
    signalsOnState: MutableState<Boolean>,
    newsOnState: MutableState<Boolean>,
    positionsOnState: MutableState<Boolean>,
) {
    run {
        var signalsOn by signalsOnState
        V18Toggle("Handelssignaler", signalsOn) { signalsOn = it }

        var newsOn by newsOnState
        V18Toggle("Markedsnyheder", newsOn) { newsOn = it }

        var positionsOn by positionsOnState
        V18Toggle("Positionsopdateringer", positionsOn) { positionsOn = it }
    }
}
