/*
 * Declares a keyed set of elements in which each Element is also a one-item context, with default
 * behaviours in ElementUtil and a shared plus. Adding folds the right-hand elements one at a time
 * into the left, replaces any element with the same key, and keeps an Interceptor as the
 * last-added, outermost element.
 */
package app.context

interface Context {
    interface Key

    interface Element : Context {
        val key: Key

        override fun get(key: Key): Element?

        object ElementUtil {
            fun <R> fold(element: Element, initial: R, operation: (R, Element) -> R): R =
                operation(initial, element)

            fun get(element: Element, key: Key): Element? =
                if (element.key == key) element else null

            fun minusKey(element: Element, key: Key): Context {
                return if (element.key == key) EmptyContext else element
            }

            fun plus(element: Element, context: Context): Context {
                return ContextUtil.plus(element, context)
            }
        }
    }

    operator fun get(key: Key): Element?

    fun <R> fold(initial: R, operation: (R, Element) -> R): R

    operator fun plus(context: Context): Context

    fun minusKey(key: Key): Context

    object ContextUtil {
        fun plus(left: Context, context: Context): Context {
            // Example: [A, I] plus B removes B's key, finds interceptor I, strips it to leave A,
            // and builds [A, B, I]; because CombinedContext.get checks the outer element first,
            // the interceptor is then found in one step.
            return if (context === EmptyContext) left else context.fold(left, PlusFolder::combine)
        }

        private object PlusFolder {
            fun combine(acc: Context, element: Context.Element): Context {
                val folded = acc.minusKey(element.key)
                if (folded === EmptyContext) return element

                val interceptor = folded[Interceptor.InterceptorKey] as Interceptor?
                return if (interceptor == null) CombinedContext(folded, element) else {
                    val left = folded.minusKey(Interceptor.InterceptorKey)
                    if (left === EmptyContext) CombinedContext(element, interceptor) else
                        CombinedContext(CombinedContext(left, element), interceptor)
                }
            }
        }
    }
}
