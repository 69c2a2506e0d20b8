/*
 * Exercises the context chain built with +, covering lookup, fold, printing, replacement, removal
 * and equality. The tests use two keyed elements and Interceptor elements. Special adds an
 * AbstractKey sub-key of the interceptor key, so the last test checks that a sub-key finds and
 * removes only an interceptor that its cast accepts.
 */
package app.context

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ContextTest {
    private object KeyA : Context.Key

    private object KeyB : Context.Key

    /**
     * Delegates to ElementUtil so that the tests exercise those shared implementations.
     */
    private class Named(override val key: Context.Key, private val name: String) : Context.Element {
        override fun get(key: Context.Key) = Context.Element.ElementUtil.get(this, key)

        override fun <R> fold(initial: R, operation: (R, Context.Element) -> R) =
            Context.Element.ElementUtil.fold(this, initial, operation)

        override fun plus(context: Context) = Context.Element.ElementUtil.plus(this, context)

        override fun minusKey(key: Context.Key) = Context.Element.ElementUtil.minusKey(this, key)

        override fun toString() = name
    }

    private open class Plain(private val name: String) : Interceptor {
        override val key: Context.Key get() = Interceptor.InterceptorKey

        /**
         * Hands back the continuation unchanged; releasing does nothing.
         */
        override fun <T> interceptContinuation(continuation: Continuation<T>) = continuation

        override fun releaseContinuation(continuation: Continuation<*>) {}

        override fun get(key: Context.Key) = Interceptor.InterceptorUtil.get(this, key)

        override fun <R> fold(initial: R, operation: (R, Context.Element) -> R) =
            Context.Element.ElementUtil.fold(this, initial, operation)

        override fun plus(context: Context) = Context.Element.ElementUtil.plus(this, context)

        override fun minusKey(key: Context.Key) = Interceptor.InterceptorUtil.minusKey(this, key)

        override fun toString() = name
    }

    private class Special : Plain("special") {
        /**
         * Its topmost key is InterceptorKey and tryCast lets only Special instances through.
         */
        companion object Key : AbstractKey(Interceptor.InterceptorKey, { it as? Special })
    }

    private val a = Named(KeyA, "a")
    private val b = Named(KeyB, "b")

    @Test
    fun plusBuildsAContextThatLooksUpFoldsAndPrints() {
        // EmptyContext + a gives a itself, so the chain holds just a and b.
        val context = EmptyContext + a + b
        assertSame(a, context[KeyA])
        assertSame(b, context[KeyB])
        assertNull(EmptyContext[KeyA])
        assertEquals(listOf("a", "b"), context.fold(listOf<String>()) { acc, e -> acc + e.toString() })
        assertEquals("[a, b]", context.toString())
        // Adding EmptyContext returns the same instance.
        assertSame(context, context + EmptyContext)
    }

    @Test
    fun plusReplacesAnElementOfTheSameKey() {
        val newA = Named(KeyA, "newA")
        assertSame(newA, a + newA)
        val context = a + b + newA
        assertSame(newA, context[KeyA])
        // The replacing element takes the place at the end rather than a's former place.
        assertEquals("[b, newA]", context.toString())
    }

    @Test
    fun plusKeepsTheInterceptorOutermost() {
        val interceptor = Plain("i")
        // b is added after i, yet i is printed last: the interceptor stays outermost whatever the
        // order of +.
        assertEquals("[a, b, i]", (a + interceptor + b).toString())
        assertEquals("[a, i]", (interceptor + a).toString())
        assertSame(interceptor, (a + interceptor + b)[Interceptor.InterceptorKey])
    }

    @Test
    fun minusKeyCollapsesToOneElementAndThenToEmpty() {
        val context = a + b
        // Removing a key that is absent returns the very same context.
        assertSame(context, context.minusKey(Interceptor.InterceptorKey))
        val left = context.minusKey(KeyA)
        // A two-element chain minus one key leaves the remaining element itself, not a one-element
        // chain.
        assertSame(b, left)
        assertSame(EmptyContext, left.minusKey(KeyB))
        assertEquals("[a, b]", (a + b + Plain("i")).minusKey(Interceptor.InterceptorKey).toString())
    }

    @Test
    fun equalsIgnoresOrder() {
        val interceptor = Plain("i")
        assertEquals(a + b + interceptor, b + interceptor + a)
        assertEquals((a + b).hashCode(), (b + a).hashCode())
        // The same key with a different element makes the contexts unequal.
        assertNotEquals(a + b, a + Named(KeyB, "other"))
        assertNotEquals(a + b + interceptor, a + b)
    }

    @Test
    fun abstractKeyFindsAndRemovesOnlyItsOwnInterceptor() {
        val special = Special()
        val context = a + special
        assertSame(special, context[Special])
        // The element is found both through the sub-key and through the topmost InterceptorKey.
        assertSame(special, context[Interceptor.InterceptorKey])
        assertSame(a, context.minusKey(Special))
        val plain = a + Plain("i")
        // Plain sits under InterceptorKey, but Special's tryCast rejects it, so the lookup gives
        // null and the removal below leaves the context as it was.
        assertNull(plain[Special])
        assertSame(plain, plain.minusKey(Special))
    }
}
