/*
 * Stand-in for androidx.work's scheduling, which no registry here serves: only what MainActivity
 * calls. Unique periodic work runs at once and then once a period on one background daemon
 * thread, each run through a new worker made by its (Context, WorkerParameters) constructor.
 * KEEP leaves a name already scheduled as it is.
 */
package androidx.work

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

enum class ExistingPeriodicWorkPolicy { KEEP }

class PeriodicWorkRequest private constructor(val workerClass: Class<out Worker>, val periodMillis: Long) {
    class Builder(
        private val workerClass: Class<out Worker>,
        private val repeatInterval: Long,
        private val repeatIntervalTimeUnit: TimeUnit,
    ) {
        fun build() = PeriodicWorkRequest(workerClass, repeatIntervalTimeUnit.toMillis(repeatInterval))
    }
}

class WorkManager private constructor(private val context: Context) {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "WorkManager").apply { isDaemon = true } }
    private val scheduled = mutableSetOf<String>()

    @Synchronized
    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy,
        request: PeriodicWorkRequest,
    ) {
        if (!scheduled.add(uniqueWorkName)) return
        executor.scheduleAtFixedRate(
            {
                request.workerClass
                    .getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(context, WorkerParameters())
                    .doWork()
            },
            0,
            request.periodMillis,
            TimeUnit.MILLISECONDS,
        )
    }

    companion object {
        private var instance: WorkManager? = null

        @Synchronized
        fun getInstance(context: Context): WorkManager =
            instance ?: WorkManager(context.applicationContext).also { instance = it }
    }
}
