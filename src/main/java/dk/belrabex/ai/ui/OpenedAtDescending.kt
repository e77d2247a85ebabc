/*
 * Orders paper positions newest first by openedAt, swapping compareValues arguments.
 */
package dk.belrabex.ai.ui

import dk.belrabex.ai.data.PaperPosition

class OpenedAtDescending : Comparator<PaperPosition> { override fun compare(a: PaperPosition, b: PaperPosition) = compareValues(b.openedAt, a.openedAt)}
