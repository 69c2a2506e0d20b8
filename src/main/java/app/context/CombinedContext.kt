/*
 * Holds a context as a chain of nodes, each pairing one element with the rest of the chain in
 * left, with the newest element outermost. Lookups walk from the outer node inward, fold visits
 * the innermost element first, and equality and hashing ignore element order.
 */
package app.context

import java.io.Serializable

internal class CombinedContext(private val left: Context, private val element: Context.Element) : Context, Serializable {
    private fun containsElement(element: Context.Element): Boolean {
        return get(element.key) == element
    }

    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (containsElement(cur.element)) {
                val next = cur.left
                if (next !is CombinedContext) {
                    return containsElement(next as Context.Element)
                }
                cur = next
            } else {
                return false
            }
        }
    }

    /**
     * Starts at 2 because the outer node holds one element and its left holds at least one; each
     * further CombinedContext adds one, so a chain of three nodes gives 4.
     */
    private fun size(): Int {
        var size = 2
        var cur = this
        while (true) {
            val next = cur.left as? CombinedContext ?: return size
            cur = next
            size++
        }
    }

    override operator fun get(key: Context.Key): Context.Element? {
        var cur = this
        while (true) {
            val e = cur.element[key]
            if (e != null) return e
            val next = cur.left
            if (next !is CombinedContext) return next[key]
            cur = next
        }
    }

    /**
     * Plus removes a key before adding it, so keys are unique in a chain; equal sizes plus every
     * element of this found by key in other mean the same elements in any order.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || other is CombinedContext && other.size() == size() && other.containsAll(this)
    }

    /**
     * Summing down the chain also ignores order, which matches equals.
     */
    override fun hashCode(): Int {
        return left.hashCode() + element.hashCode()
    }

    override fun <R> fold(initial: R, operation: (R, Context.Element) -> R): R {
        return operation(left.fold(initial, operation), element)
    }

    override fun toString(): String {
        return "[" + fold("") { acc, element ->
            if (acc.isEmpty()) element.toString() else "$acc, $element"
        } + "]"
    }

    /**
     * Returns this when nothing was removed, so callers can test for removal by identity; a left
     * that becomes empty collapses to the bare element.
     */
    override fun minusKey(key: Context.Key): Context {
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            newLeft === EmptyContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }

    override fun plus(context: Context): Context {
        return Context.ContextUtil.plus(this, context)
    }
}
