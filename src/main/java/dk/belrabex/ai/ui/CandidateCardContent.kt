/*
 * Lays out the body of a card for one opportunity candidate inside an existing column: a header
 * row with the asset circle, symbol, action pill and confidence figure, then up to three reason
 * bullets and a full-width outlined button. The pill and the confidence number both take their
 * colour from actionTint applied to the same action, so they always match. The only outward event
 * is the button click, which hands the candidate's symbol to onOpenTrade.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.OpportunityCandidate

/**
 * Written as a ColumnScope extension, so it can only be called inside a Column, and it emits its
 * children straight into that column instead of wrapping them.
 */
@Composable
fun ColumnScope.CandidateCardContent(
    top: OpportunityCandidate,
    onOpenTrade: (String) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        AssetCircle(symbol = top.symbol, size = 42)

        Spacer(Modifier.width(10.dp))

        // weight(1f) gives this column all leftover row width, pushing the pill and confidence
        // column to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = top.symbol,
                color = G82Text,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black
            )

            Text(
                text = "Current strongest G82 setup",
                color = G82Muted,
                fontSize = 8.sp
            )
        }

        G82Pill(
            text = actionText(top.action),
            color = actionTint(top.action),
            filled = true
        )

        Spacer(Modifier.width(10.dp))

        Column(horizontalAlignment = Alignment.End) {
            // The value is dropped into a string template with a percent sign, so 87 shows as 87%,
            // with no clamping or rounding.
            Text(
                text = "${top.confidence}%",
                color = actionTint(top.action),
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )

            Text(
                text = "confidence",
                color = G82Muted,
                fontSize = 7.sp
            )
        }
    }

    // The reason list below splits on the bullet character, so "• A • B" yields an empty first
    // item, drawn as a bare bullet, then A.
    Spacer(Modifier.height(10.dp))

    // Show at most three bullet points from the reason text
    top.reason.split("•")
        .take(3)
        .forEach { reason ->
            Text(
                text = "• ${reason.trim()}",
                color = G82Muted,
                fontSize = 9.sp,
                lineHeight = 13.sp,
                modifier = Modifier.padding(top = 2.dp)
            )
        }

    Spacer(Modifier.height(10.dp))

    // The click forwards the candidate's symbol; the border is the mint colour at 65% alpha.
    OutlinedButton(
        onClick = { onOpenTrade(top.symbol) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = G82Text
        ),
        border = BorderStroke(1.dp, G82Mint.copy(alpha = 0.65f))
    ) {
        Text(
            text = "Open StateKey v8 view • disabled",
            fontWeight = FontWeight.Black
        )
    }
}
