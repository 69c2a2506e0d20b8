/*
 * A continuation that an Interceptor may wrap; this package calls none of its members.
 */
package app.context

interface Continuation<T>
