/*
 * Renders a filter block inside a lazy list item: a horizontally scrolling row of category chips,
 * then a fixed row of toggle and sort chips. Selection lives in the two MutableState holders
 * passed in, so the caller owns and reads it. Clicks write to those holders, which recomposes
 * anything that reads them.
 */
package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class G82FilterRowItem(
    private val cats: List<String>,
    private val category: MutableState<String>,
    private val aiOnly: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // Selection is decided by string equality, so duplicate names in cats are highlighted
            // together.
            items(cats.size) { index ->
                val c = cats[index]
                // Clicking always sets the category to c, so clicking the selected chip keeps it
                // selected.
                V18FilterChip(c, category.value == c, { category.value = c })
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // This flips the flag on each click instead of setting it.
            V18FilterChip("AI muligheder", aiOnly.value, { aiOnly.value = !aiOnly.value })
            // Sort chips have no action.
            V18FilterChip("Største stigning", false) {}
            V18FilterChip("Største fald", false) {}
        }
        Spacer(Modifier.height(10.dp))
    }
}
