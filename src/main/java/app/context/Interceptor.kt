/*
 * Defines a context element that wraps continuations, keyed by its companion object, along with
 * helpers for its lookup and removal rules. A plain key matches only by identity with
 * InterceptorKey, while an AbstractKey matches when it is a sub-key of the interceptor's key and
 * tryCast accepts the interceptor.
 */
package app.context

interface Interceptor : Context.Element {
    fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    fun releaseContinuation(continuation: Continuation<*>)

    companion object InterceptorKey : Context.Key

    object InterceptorUtil {
        fun get(interceptor: Interceptor, key: Context.Key): Context.Element? =
            if (key is AbstractKey) {
                // allow restricted key equal to itself
                if (key.isSubKeyOf(interceptor.key)) key.tryCast(interceptor) else null
            } else {
                // check identity against Interceptor
                if (InterceptorKey === key) interceptor else null
            }

        /**
         * Returns the interceptor itself when the key does not match, keeping its identity for
         * callers that check it.
         */
        fun minusKey(interceptor: Interceptor, key: Context.Key): Context =
            if (key is AbstractKey) {
                // allow restricted key remove itself
                if (key.isSubKeyOf(interceptor.key) && key.tryCast(interceptor) != null) {
                    EmptyContext
                } else {
                    interceptor
                }
            } else {
                // checking identity against Interceptor
                if (InterceptorKey === key) EmptyContext else interceptor
            }
    }
}
