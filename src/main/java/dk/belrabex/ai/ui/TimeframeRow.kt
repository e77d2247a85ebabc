/*
 * Draws the five timeframe chips in a row that shares one MutableState with the chart. Tapping a
 * chip writes its label into the state, and the next recomposition highlights whichever chip
 * equals the new value.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.TimeframeRow(timeframe: MutableState<String>) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top
    ) {
        // Highlighting uses exact string equality, so a state value outside this list leaves every
        // chip unhighlighted.
        listOf("1H", "4H", "1D", "1W", "1M").forEach { tf ->
            val active = timeframe.value == tf
            // Keying remember on tf keeps one lambda per chip across recompositions, so clickable
            // is not handed a new callback each time.
            val onClick = remember(tf) { { timeframe.value = tf } }
            // The active chip gets a translucent mint fill and a mint border. The rest use the
            // panel colour and line border.
            Surface(
                Modifier.weight(1f).clickable(onClick = onClick),
                RoundedCornerShape(12.dp),
                if (active) G82Mint.copy(alpha = 0.15f) else G82Panel,
                border = BorderStroke(1.dp, if (active) G82Mint else G82Line)
            ) { TimeframeLabel(active, tf) }
        }
    }
    Spacer(Modifier.height(9.dp))
}
