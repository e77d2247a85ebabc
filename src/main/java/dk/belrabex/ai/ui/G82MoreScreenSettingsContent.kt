/*
 * Renders the execution-mode settings block of the more screen from a TradingUiState and turns
 * taps into calls to onExecutionModeChange. Three weighted tiles pick Manual, Semi-Auto or Normal
 * Auto, and the two automatic ones are locked when the account mode is LIVE. Below them, a Rapid
 * Burst tile only reports state. The eligibility reason and a status row with a colored dot and
 * pills follow it. Nothing is remembered here, so every visual is recomputed from the passed-in
 * state on each recomposition.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.ExecutionMode
import dk.belrabex.ai.data.TradingUiState

/**
 * The ColumnScope receiver places the rows, spacers and texts directly into the caller's Column.
 */
@Composable
fun ColumnScope.G82MoreScreenSettingsContent(
    tradingState: TradingUiState,
    onExecutionModeChange: (ExecutionMode) -> Unit
) {
    run {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            SelectBox(
                title = "Manual",
                subtitle = "Du placerer selv handler",
                selected = tradingState.executionMode == ExecutionMode.MANUAL,
                locked = false,
                modifier = Modifier.weight(1f)
            ) { onExecutionModeChange(ExecutionMode.MANUAL) }
            SelectBox(
                title = "Semi-Auto",
                subtitle = "AI finder setups • du bekræfter",
                selected = tradingState.executionMode == ExecutionMode.SEMI_AUTO,
                locked = tradingState.mode == AccountMode.LIVE,
                modifier = Modifier.weight(1f)
            ) { onExecutionModeChange(ExecutionMode.SEMI_AUTO) }
            // This tile is selected in both FULL_AUTO and RAPID_AUTO, so it stays highlighted
            // while a burst runs. A tap always requests FULL_AUTO.
            SelectBox(
                title = "Normal Auto",
                subtitle = if (tradingState.mode == AccountMode.PAPER) {
                    "AI handler automatisk • selektiv profil"
                } else {
                    "Kun testkonto"
                },
                selected = tradingState.executionMode == ExecutionMode.FULL_AUTO ||
                    tradingState.executionMode == ExecutionMode.RAPID_AUTO,
                locked = tradingState.mode == AccountMode.LIVE,
                modifier = Modifier.weight(1f)
            ) { onExecutionModeChange(ExecutionMode.FULL_AUTO) }
        }

        Spacer(Modifier.height(8.dp))
        // The checks run in priority order: an active RAPID_AUTO wins over rapidEligible, and
        // anything else reads as standby. For example, RAPID_AUTO with a null rapidBurstSymbol
        // shows "marked" in place of the symbol.
        val rapidSubtitle = if (tradingState.executionMode == ExecutionMode.RAPID_AUTO) {
            "AKTIV • ${tradingState.rapidBurstSymbol ?: "marked"} • G82 falder selv tilbage til Normal Auto"
        } else if (tradingState.rapidEligible) {
            "Klar • G82 aktiverer automatisk når triggeren er bekræftet"
        } else {
            "Standby • kan ikke tvinges manuelt"
        }
        // The click lambda does nothing, so this tile never changes the mode and only mirrors
        // executionMode.
        SelectBox(
            title = "Rapid Burst · automatisk",
            subtitle = rapidSubtitle,
            selected = tradingState.executionMode == ExecutionMode.RAPID_AUTO,
            locked = true,
            modifier = Modifier.fillMaxWidth()
        ) { /* Rapid Burst er ikke en manuel knap. */ }

        Spacer(Modifier.height(6.dp))
        // The reason text turns mint only while RAPID_AUTO is active and stays muted otherwise.
        Text(
            tradingState.rapidEligibilityReason,
            color = if (tradingState.executionMode == ExecutionMode.RAPID_AUTO) G82Mint else G82Muted,
            fontSize = 8.sp,
            lineHeight = 11.sp
        )

        Spacer(Modifier.height(9.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot is mint only when FULL_AUTO or RAPID_AUTO runs on a PAPER account. Every
            // other combination, including any LIVE account, gives amber.
            Box(
                Modifier.size(9.dp).background(
                    if ((tradingState.executionMode == ExecutionMode.FULL_AUTO || tradingState.executionMode == ExecutionMode.RAPID_AUTO) && tradingState.mode == AccountMode.PAPER) {
                        G82Mint
                    } else {
                        G82Amber
                    },
                    CircleShape
                )
            )
            Spacer(Modifier.width(8.dp))
            Text(tradingState.autoStatus, Modifier.weight(1f), color = G82Muted, fontSize = 8.sp, lineHeight = 11.sp)
            // Because executionMode holds one value, at most one of these two pills appears, and
            // only on PAPER.
            if (tradingState.executionMode == ExecutionMode.FULL_AUTO && tradingState.mode == AccountMode.PAPER) {
                G82Pill("NORMAL AUTO", G82Mint, true)
            }
            if (tradingState.executionMode == ExecutionMode.RAPID_AUTO && tradingState.mode == AccountMode.PAPER) {
                G82Pill("RAPID BURST", G82Mint, true)
            }
        }
    }
}
