/*
 * Shows a risk menu row whose subtitle sums up the position size and the maximum number of open
 * positions. Clicking the row toggles the shared openState between "risk" and null.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import dk.belrabex.ai.data.TradingUiState

/** Risk settings menu row that toggles the expanded risk panel. */
@Composable
fun LazyItemScope.RiskSettingsItem(
    tradingState: TradingUiState,
    openState: MutableState<String?>,
    onRiskChange: (Double?, Int?, Double?, Boolean?) -> Unit,
) {
    run {
        V18MenuRow(
            "Risikoindstillinger",
            "%.2f".format(tradingState.positionSizePct) + "% pr. handel · Maks " + tradingState.maxOpenPositions + " handler",
            Icons.Outlined.Shield,
            openState.value == "risk",
        ) { openState.value = if (openState.value == "risk") null else "risk" }
        // The panel is composed only while openState holds "risk". A click from any other value,
        // including another key, sets it to "risk" and opens the panel.
        if (openState.value == "risk") {
            V18Expand {
                RiskExpandContent(tradingState, onRiskChange)
            }
        }
    }
}
