/*
 * Sorts AutoSignal values highest score first by passing b before a to compareValues.
 */
package dk.belrabex.ai.data

class SignalScoreDescendingComparator : Comparator<AutoSignal> {
    override fun compare(a: AutoSignal, b: AutoSignal): Int {
        return compareValues(b.score, a.score)
    }
}
