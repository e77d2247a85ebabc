/*
 * Wraps the home opportunities content in a full-width card with a 16dp horizontal outer margin
 * and 14dp/12dp inner padding, then adds a 12dp gap below it. The five parameters are passed
 * unchanged to G82HomeOpportunitiesContent, and this function reads none of them itself.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dk.belrabex.ai.data.MarketUiState
import dk.belrabex.ai.data.OpportunityCandidate

@Composable
/** Opportunities card on the home list, followed by a 12dp gap; the card body is [G82HomeOpportunitiesContent]. */
fun LazyItemScope.G82HomeOpportunitiesItem(
  onOpenOpportunities: () -> Unit,
  marketState: MarketUiState,
  opportunities: List<OpportunityCandidate>,
  allOpportunities: List<OpportunityCandidate>,
  onOpenTrade: (String) -> Unit
) {
  G82Card(
    Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp),
    padding = PaddingValues(horizontal = 14.dp, vertical = 12.dp)
  ) {
    G82HomeOpportunitiesContent(
      onOpenOpportunities = onOpenOpportunities,
      marketState = marketState,
      opportunities = opportunities,
      allOpportunities = allOpportunities,
      onOpenTrade = onOpenTrade
    )
  }
  // The spacer is part of the same lazy item, so the gap scrolls with the card and disappears when
  // the card does.
  Spacer(Modifier.height(12.dp))
}
