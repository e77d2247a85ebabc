package dk.belrabex.ai.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

private class G82MoreScreenV18SignalsExpand(
    private val signalsOnState: MutableState<Boolean>,
    private val newsOnState: MutableState<Boolean>,
    private val positionsOnState: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Each toggle writes straight into its MutableState through a delegated var, so the caller
     * holding that state sees the change and triggers recomposition.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        var signalsOn by signalsOnState
        V18Toggle("Handelssignaler", signalsOn) { signalsOn = it }

        var newsOn by newsOnState
        V18Toggle("Markedsnyheder", newsOn) { newsOn = it }

        var positionsOn by positionsOnState
        V18Toggle("Positionsopdateringer", positionsOn) { positionsOn = it }
    }
}
