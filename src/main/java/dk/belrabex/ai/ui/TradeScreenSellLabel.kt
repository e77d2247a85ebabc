package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.AccountMode
import dk.belrabex.ai.data.TradingUiState

/**
 * Sell caption; only PAPER mode reads "SELL ALL", and every other mode falls back to "SELL LIVE".
 */
@Composable
fun RowScope.TradeScreenSellLabel(
  tradingState: TradingUiState
) {
    Text(
      text = if (tradingState.mode == AccountMode.PAPER) "SELL ALL" else "SELL LIVE",
      fontSize = 12.sp,
      fontWeight = FontWeight.ExtraBold
    )
}
