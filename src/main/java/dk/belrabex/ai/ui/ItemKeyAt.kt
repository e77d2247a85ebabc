package dk.belrabex.ai.ui

/**
 * Adapts a per-item key function to the index-based form; an out-of-range index throws.
 */
class ItemKeyAt(
	private val key: (Any?) -> Any?,
	private val items: List<Any?>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		return key(items[index])
	}
}
