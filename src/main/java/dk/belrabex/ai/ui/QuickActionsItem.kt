/*
 * Lays out the all-signals, AI chat and trade actions in one padded row, each forwarding its tap
 * to a callback the caller supplies.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.TrendingUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Row of three equal-width quick actions, shown as a lazy list item.
 */
@Composable
fun QuickActionsItem(
    onOpenOpportunities: () -> Unit, onOpenChat: () -> Unit,
    onOpenTrade: (String) -> Unit
) {
    run {
        // Weight 1f on each action splits the width left after the two 8dp gaps equally among the
        // three.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ){
            // All Signals gets no icon (null), unlike the other two actions.
            QuickAction("All Signals", null, Modifier.weight(1f), onOpenOpportunities)
            QuickAction("AI Chat", Icons.Outlined.ChatBubbleOutline, Modifier.weight(1f), onOpenChat)
            // Trade always passes the fixed symbol BTCUSD to onOpenTrade, and only this action
            // takes a fifth argument, true.
            QuickAction("Trade", Icons.Outlined.TrendingUp, Modifier.weight(1f), { onOpenTrade("BTCUSD") }, true)
        }
    }
}
