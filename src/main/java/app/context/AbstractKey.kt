/*
 * A key restricted to a sub-type of its base key's elements: it matches its own key and the
 * topmost base key, and tryCast accepts only the elements that safeCast lets through.
 */
package app.context

abstract class AbstractKey(
    baseKey: Context2.Key,
    private val safeCast: (Context2.Element) -> Context2.Element?,
) : Context2.Key {
    private val topmostKey: Context2.Key = if (baseKey is AbstractKey) baseKey.topmostKey else baseKey

    fun tryCast(element: Context2.Element): Context2.Element? = safeCast(element)

    fun isSubKeyOf(key: Context2.Key): Boolean = key === this || topmostKey === key
}
