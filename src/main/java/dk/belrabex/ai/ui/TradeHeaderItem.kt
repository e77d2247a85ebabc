/*
 * Builds the trade screen's header as a lazy-list item. Navigation comes from the caller through
 * onBack and onChooseMarket, and the row keeps no state of its own.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dk.belrabex.ai.data.MarketAsset
import dk.belrabex.ai.data.MarketQuote

/** Top bar: back button, centered symbol title, star + share icons. */
@Composable
fun LazyItemScope.TradeHeaderItem(
    symbol:   String,
    asset:    MarketAsset?,
    quote:    MarketQuote?,
    onBack:   () -> Unit,
    onChooseMarket: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        // A text chevron at 35% alpha of the text color serves as the back glyph, and tapping it
        // calls onBack.
        IconButton(
            onClick  = onBack,
        ) { Text("‹", color = G82Text.copy(.35f), fontSize = 30.sp, fontWeight = FontWeight.Bold) }
        // weight(1f) gives this column all the width left after the fixed-size controls, so the
        // title is centered between the back button and the icons.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            // Only the symbol text is clickable and opens the market chooser through
            // onChooseMarket; the description line below it is not.
            Text(
                symbol,
                color      = G82Text,
                fontSize   = 18.sp,
                fontWeight = FontWeight.Black,
                modifier   = Modifier.clickable { onChooseMarket() },
            )
            // Uses the asset description first, then the quote description, then the symbol, so
            // when both descriptions are null the symbol appears twice.
            Text(
                asset?.description ?: quote?.description ?: symbol,
                color    = G82Muted,
                fontSize = 9.sp,
                maxLines = 1,
            )
        }
        // No click handler is attached, so the star and share icons are display only.
        Icon(Icons.Outlined.StarBorder, null, modifier = Modifier.size(24.dp), tint = G82Mint)
        Spacer(Modifier.width(13.dp))
        Icon(Icons.Outlined.Share, null, modifier = Modifier.size(22.dp), tint = G82Text)
    }
}
