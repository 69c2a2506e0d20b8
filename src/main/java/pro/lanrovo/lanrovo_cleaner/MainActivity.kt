/*
 * The launcher. On Android 13 and later it asks for the notification permission that
 * AndroidCleanupWorker checks, then schedules the worker as unique periodic work; a scan already
 * scheduled is kept.
 */
package pro.lanrovo.lanrovo_cleaner

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "lanrovo_cleaner_scan",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(AndroidCleanupWorker::class.java, 12, TimeUnit.HOURS).build(),
        )
    }
}
