/*
 * Builds the automation section of a scrolling list: a heading, a row of three execution-mode
 * cards, and a glass card with the trading status. Each card is marked selected when
 * tradingState.executionMode equals that card's mode. Tapping a card passes that mode to
 * onExecutionModeChange, and the selection only moves once the caller supplies a new tradingState.
 * For the Full Auto card, both the text and the icon depend on whether the account is PAPER.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.ExecutionMode
import dk.belrabex.ai.data.TradingUiState

/**
 * Takes state and a callback rather than holding any state itself, so the same TradingUiState
 * drives the cards, the icons and the status card.
 */
fun LazyListScope.strategyItem(
    tradingState: TradingUiState,
    onExecutionModeChange: (ExecutionMode) -> Unit,
) {
    // Everything goes into one list item, so the heading, cards and status scroll together as a
    // single entry.
    item {
        Text(
            "Automation", modifier = Modifier.padding(horizontal = 18.dp), color = textPrimary,
            fontSize = 19.sp, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The icon is passed as a lambda, so ModeCard decides where it is drawn, while its
            // tint still follows the same executionMode check as the card's selected flag.
            ModeCard("Manual", "Du handler\nselv", { ManualModeIcon(tradingState) }, tradingState.executionMode == ExecutionMode.MANUAL) { onExecutionModeChange(ExecutionMode.MANUAL) }
            ModeCard("Semi-Auto", "Signaler\nuden køb", { SemiAutoModeIcon(tradingState) }, tradingState.executionMode == ExecutionMode.SEMI_AUTO) { onExecutionModeChange(ExecutionMode.SEMI_AUTO) }
            // Full auto only trades on its own for paper accounts; real money stays locked.
            val fullDesc = if (tradingState.mode == AccountMode.PAPER) "AI handler\ntestkonto" else "LÅST\nreal money"
            // The click still reports FULL_AUTO for a non-PAPER account; only the text and icon
            // show the lock.
            ModeCard("Full Auto", fullDesc, { FullAutoModeIcon(tradingState) }, tradingState.executionMode == ExecutionMode.FULL_AUTO) { onExecutionModeChange(ExecutionMode.FULL_AUTO) }
        }
        Spacer(Modifier.height(10.dp))
        // The status card reads the same tradingState as the cards above, so it follows the
        // selected mode.
        GlassCard(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) { TradingStatusContent(tradingState) }
        Spacer(Modifier.height(18.dp))
    }
}

@Composable
fun ManualModeIcon(tradingState: TradingUiState) = ModeIcon(Icons.Outlined.TouchApp, tradingState.executionMode == ExecutionMode.MANUAL)

@Composable
fun SemiAutoModeIcon(tradingState: TradingUiState) = ModeIcon(Icons.Outlined.NotificationsActive, tradingState.executionMode == ExecutionMode.SEMI_AUTO)

/** A LIVE account shows a lock: full auto never trades real money. */
@Composable
fun FullAutoModeIcon(tradingState: TradingUiState) = ModeIcon(
    if (tradingState.mode == AccountMode.PAPER) Icons.Outlined.SmartToy else Icons.Outlined.Lock,
    tradingState.executionMode == ExecutionMode.FULL_AUTO,
)

/**
 * The null contentDescription leaves the icon unlabelled for accessibility; the card's text
 * carries the meaning.
 */
@Composable
private fun ModeIcon(icon: ImageVector, selected: Boolean) = Icon(icon, contentDescription = null, tint = if (selected) green else textSecondary)
