/*
 * Renders an AI assessment card inside a caller's Column from a signal, a swing analysis and the
 * portfolio risk score. A header row shows a status pill and the confidence percentage. A row of
 * three equal-width tiles maps the short-term action, the multi-day swing action and a banded risk
 * score to a label and a colour. Below them come a reason text and an outlined button. The
 * button's only effect is to write true into the caller-supplied explainState, so the caller
 * decides what that flag opens.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.belrabex.ai.data.AutoSignal
import dk.belrabex.ai.data.SignalAction
import dk.belrabex.ai.data.SwingAnalysis
import dk.belrabex.ai.data.TradingUiState

/**
 * The ColumnScope receiver lets the button fill the column width, and the weighted Row children
 * share width. The tint parameter colours both the pill and the confidence figure. The blocked
 * flag affects only the pill; the tiles still follow action.
 */
@Composable
fun ColumnScope.G82TradeAssessmentColumn(
    signal: AutoSignal?,
    blocked: Boolean,
    action: SignalAction,
    tint: Color,
    swing: SwingAnalysis?,
    tradingState: TradingUiState,
    explainState: MutableState<Boolean>,
) {
    run {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Outlined.BarChart,
                null,
                Modifier.size(24.dp),
                tint = G82Mint,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "AI vurdering",
                color = G82Text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
            )
            // This weighted spacer takes up all the free width, pushing the pill and confidence
            // column to the right edge of the header row.
            Spacer(Modifier.weight(1f))
            // A blocked signal overrides the action text, so the pill shows "AFVENT" even for BUY
            // or SELL, though it keeps the given tint.
            G82Pill(if (blocked) "AFVENT" else v18ActionText(action), tint, true)
            Spacer(Modifier.width(10.dp))
            Column(
                horizontalAlignment = Alignment.End,
            ) {
                // A null signal shows "0%" rather than hiding the figure. A confidence of 82
                // renders as "82%".
                Text(
                    "${signal?.confidence ?: 0}%",
                    color = tint,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    "Styrke",
                    color = G82Muted,
                    fontSize = 8.sp,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // BUY gives mint "Positivt" and SELL gives red "Negativt". Every other SignalAction
            // value falls through to amber "Afvent".
            V18SignalTile(
                "Kort sigt",
                if (action == SignalAction.BUY) {
                    "Positivt"
                } else {
                    if (action == SignalAction.SELL) {
                        "Negativt"
                    } else {
                        "Afvent"
                    }
                },
                if (action == SignalAction.BUY) {
                    G82Mint
                } else {
                    if (action == SignalAction.SELL) {
                        G82Red
                    } else {
                        G82Amber
                    }
                },
                Modifier.weight(1f),
            )
            // When swing is null, swing?.action is null and matches neither BUY nor SELL. The tile
            // then falls back to amber "Afvent", the same as a non-directional swing action.
            V18SignalTile(
                "Næste dage",
                if (swing?.action == SignalAction.BUY) {
                    "Positivt"
                } else {
                    if (swing?.action == SignalAction.SELL) {
                        "Negativt"
                    } else {
                        "Afvent"
                    }
                },
                if (swing?.action == SignalAction.BUY) {
                    G82Mint
                } else {
                    if (swing?.action == SignalAction.SELL) {
                        G82Red
                    } else {
                        G82Amber
                    }
                },
                Modifier.weight(1f),
            )
            // The risk score is banded by two thresholds checked from the top. A score of 75 or
            // more is "Høj", a score of at least 45 is "Middel", and anything lower is "Lav". For
            // example, a score of 60 fails the first check and passes the second, giving "Middel".
            val riskLabel: String
            val score = tradingState.portfolioRisk.riskScore
            if (score >= 75) {
                riskLabel = "Høj"
            } else {
                riskLabel =
                    if (score >= 45) {
                        "Middel"
                    } else {
                        "Lav"
                    }
            }
            // The tile colour is chosen by comparing the label string, not the score. Renaming a
            // label above without changing these comparisons would make that band fall through to
            // mint.
            V18SignalTile(
                "Risiko",
                riskLabel,
                if (riskLabel ==
                    "Høj"
                ) {
                    G82Red
                } else {
                    if (riskLabel == "Middel") {
                        G82Amber
                    } else {
                        G82Mint
                    }
                },
                Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(10.dp))
        // The reason text is limited to three lines, so a longer reason from v18HumanReason is cut
        // off.
        Text(
            v18HumanReason(signal),
            color = G82Text,
            fontSize = 11.sp,
            maxLines = 3,
            lineHeight = 15.sp,
        )
        Spacer(Modifier.height(9.dp))
        val btnShape = RoundedCornerShape(11.dp)
        // The click only sets the flag to true. Nothing in this composable sets it back to false,
        // so the state's owner must reset it, for example when a dialog is dismissed.
        OutlinedButton(
            onClick = { explainState.value = true },
            modifier = Modifier.fillMaxWidth(),
            shape = btnShape,
            colors =
                ButtonDefaults.outlinedButtonColors(
                    contentColor = G82Mint,
                ),
            border = BorderStroke(1.dp, G82Mint),
        ) { Text("Hvorfor denne AI-anbefaling?", maxLines = 1) }
    }
}
