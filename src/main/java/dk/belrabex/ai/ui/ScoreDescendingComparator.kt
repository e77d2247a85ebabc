package dk.belrabex.ai.ui

import dk.belrabex.ai.data.AutoSignal

class ScoreDescendingComparator : Comparator<AutoSignal> {
    override fun compare(a: AutoSignal, b: AutoSignal): Int {
        // Arguments are swapped so higher scores sort first.
        return compareValues(b.score, a.score)
    }
}
