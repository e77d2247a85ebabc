package dk.belrabex.ai.ui

/**
 * Same as ItemKeyAt but for content types; it throws on an index outside items.
 */
class ItemContentTypeAt(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		return contentType(items[index])
	}
}
