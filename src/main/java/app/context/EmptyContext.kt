/*
 * The context with no elements: lookups find nothing, fold gives the initial value, adding gives
 * the other context and removing leaves it as it is.
 */
package app.context

object EmptyContext : Context {
    override fun get(key: Context.Key): Context.Element? = null

    override fun <R> fold(initial: R, operation: (R, Context.Element) -> R): R = initial

    override fun plus(context: Context): Context = context

    override fun minusKey(key: Context.Key): Context = this
}
