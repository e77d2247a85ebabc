/*
 * Renders the trading execution status from a TradingUiState as a coloured dot beside a label and
 * a status line, then adds a note when execution is fully automatic. Its children go straight into
 * the caller's Column, so that Column's arrangement controls their spacing.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.ExecutionMode
import dk.belrabex.ai.data.TradingUiState

/**
 * The execution status inside a Column's content slot. The state is read only during composition.
 *
 * Only FULL_AUTO together with PAPER gets the green dot, green text and the fixed label. Every
 * other combination, including FULL_AUTO on a non-paper account, shows amber.
 */
@Composable
fun ColumnScope.TradingStatusContent(
    tradingState: TradingUiState,
) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot colour, the label text and the label colour each test the same FULL_AUTO
                // and PAPER condition, so a change to that condition must be made in all three
                // places to keep them in step.
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .background(if (tradingState.executionMode == ExecutionMode.FULL_AUTO && tradingState.mode == AccountMode.PAPER) green else amber, CircleShape)
                )
                Spacer(modifier = Modifier.width(9.dp))
                // weight(1f) gives the text column the width left after the 12dp dot and the 9dp
                // spacer, so long status text wraps inside the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = if (tradingState.executionMode == ExecutionMode.FULL_AUTO && tradingState.mode == AccountMode.PAPER) {
                            "PAPER AUTO ACTIVE"
                        } else {
                            // The fallback label is the enum name with underscores turned into
                            // spaces. For example, FULL_AUTO on a non-paper account reads "FULL
                            // AUTO".
                            tradingState.executionMode.name.replace('_', ' ')
                        },
                        color = if (tradingState.executionMode == ExecutionMode.FULL_AUTO && tradingState.mode == AccountMode.PAPER) green else textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // autoStatus is shown as it is, below the label.
                    Text(tradingState.autoStatus, color = textSecondary, fontSize = 10.sp, lineHeight = 13.sp)
                }
            }
            // This check reads only executionMode, so the note shows for FULL_AUTO on any account
            // mode.
            if (tradingState.executionMode == ExecutionMode.FULL_AUTO) {
                // The spacer is inside the condition, so no gap is left when the note is hidden.
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    "AI/quant-motor: rigtige 1h + 4h OHLC-candles, RSI, EMA20/50/200, MACD, ADX, ATR, Bollinger, support/resistance, on-device ML, nyheder og makro-events. Full Auto bruger kun virtuelle penge.",
                    color = textSecondary,
                    fontSize = 9.sp,
                    lineHeight = 12.sp,
                )
            }
    }
