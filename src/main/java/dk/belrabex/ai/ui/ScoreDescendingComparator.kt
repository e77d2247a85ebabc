package dk.belrabex.ai.ui

import dk.belrabex.ai.data.AutoSignal

class ScoreDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val av = (a as AutoSignal).score
        val bv = (b as AutoSignal).score
        // Arguments are swapped so higher scores sort first; mixing in non-AutoSignal items throws
        // ClassCastException.
        return compareValues(bv, av)
    }
}
