package dk.belrabex.ai.ui

/**
 * Key function that ignores the item and always returns null.
 */
object NullItemKey : (Any?) -> Nothing? {
	override fun invoke(item: Any?): Nothing? {
		return null
	}
}
