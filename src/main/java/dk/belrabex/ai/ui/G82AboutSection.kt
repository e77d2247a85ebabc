/*
 * Renders an About block inside a lazy list item: two equal-width boxes show the instrument count
 * from the market state and the source count from the research state, then a full-width button
 * resets the paper portfolio. Both states are only read; the reset goes out through the callback.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dk.belrabex.ai.data.GlobalResearchUiState
import dk.belrabex.ai.data.MarketUiState

@Composable
internal fun LazyItemScope.G82AboutSection(
    onResetPaper: (Double) -> Unit,
    marketState: MarketUiState,
    globalResearchState: GlobalResearchUiState,
) {
    SettingsSection("About G82", Icons.Outlined.Info) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both boxes take weight 1f, so they split the row width evenly after the 8dp gap.
            AboutBox(
                "Markets Covered",
                "${marketState.availableAssets.size} instruments\nCrypto • FX • Stocks • Indices • Commodities",
                modifier = Modifier.weight(1f),
            )
            // The "+" is appended to the source count, so a count of 12 shows as "12+ live
            // sources".
            AboutBox(
                "Data Sources",
                "${globalResearchState.sourceCount}+ live sources\nMarket data • News • Macro • AI",
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(9.dp))
        // Each click calls onResetPaper with 10_000.0; the amount is fixed here and is not taken
        // from any state.
        OutlinedButton(
            onClick = { onResetPaper(10_000.0) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(11.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = G82Muted),
            border = BorderStroke(1.dp, G82Line),
        ) {
            Text("✕ Reset Paper Portfolio", fontWeight = FontWeight.Bold)
        }
    }
}
