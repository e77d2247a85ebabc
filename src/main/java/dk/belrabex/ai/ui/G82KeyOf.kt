/*
 * Maps a list index to the key computed for the item there.
 */
package dk.belrabex.ai.ui

class G82KeyOf(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
