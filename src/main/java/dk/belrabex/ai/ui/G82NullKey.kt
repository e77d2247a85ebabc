/*
 * A function that ignores its argument and always returns null.
 */
package dk.belrabex.ai.ui

object G82NullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
