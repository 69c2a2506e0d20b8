/*
 * Stand-in for androidx.work's Worker, WorkerParameters and Result, which no registry here
 * serves: only the members that the app calls.
 */
package androidx.work

import android.content.Context

class WorkerParameters

abstract class Worker(context: Context, params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext

    abstract fun doWork(): Result

    class Result private constructor() {
        companion object {
            private val FAILURE = Result()
            private val SUCCESS = Result()

            fun failure(): Result = FAILURE

            fun success(): Result = SUCCESS
        }
    }
}
