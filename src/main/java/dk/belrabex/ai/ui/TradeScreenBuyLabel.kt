package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.TradingUiState

/**
 * Button caption for buying; reads the account mode once per composition, so only PAPER shows the
 * paper wording and every other mode says LIVE.
 */
@Composable
fun RowScope.TradeScreenBuyLabel(
  tradingState: TradingUiState
) {
    Text(
      text = if (tradingState.mode == AccountMode.PAPER) "BUY PAPER" else "BUY LIVE",
      fontSize = 12.sp,
      fontWeight = FontWeight.ExtraBold
    )
}
