/*
 * The context with no elements: lookups find nothing, fold gives the initial value, adding gives
 * the other context and removing leaves it as it is.
 */
package app.context

object EmptyContext : Context2 {
    override fun get(key: Context2.Key): Context2.Element? = null

    override fun <R> fold(initial: R, operation: (R, Context2.Element) -> R): R = initial

    override fun plus(context: Context2): Context2 = context

    override fun minusKey(key: Context2.Key): Context2 = this
}
