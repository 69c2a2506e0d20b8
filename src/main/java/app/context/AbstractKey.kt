/*
 * A key restricted to a sub-type of its base key's elements: it matches its own key and the
 * topmost base key, and tryCast accepts only the elements that safeCast lets through.
 */
package app.context

abstract class AbstractKey(
    baseKey: Context.Key,
    private val safeCast: (Context.Element) -> Context.Element?,
) : Context.Key {
    private val topmostKey: Context.Key = if (baseKey is AbstractKey) baseKey.topmostKey else baseKey

    fun tryCast(element: Context.Element): Context.Element? = safeCast(element)

    fun isSubKeyOf(key: Context.Key): Boolean = key === this || topmostKey === key
}
