/*
 * Runs a background storage scan, saves the resulting figures and may post one notification about
 * them. doWork builds a report map with StorageCleaner, derives a used percentage, writes the
 * numbers to one preferences file and reads the alert threshold from another. Only then does it
 * call showCleanupNotification, which formats sizes with formatSize. Any Throwable from these
 * steps ends the run with Result.failure() instead of propagating.
 */
package pro.lanrovo.lanrovo_cleaner

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.cleaner.DrawableIds
import app.cleaner.StorageCleaner
import app.cleaner.StringIds

class AndroidCleanupWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    /**
     * Switches to gigabytes at 1024^3 bytes, a product that still fits in Int; 1,610,612,736 bytes
     * passes 1.5 to the gigabyte string, and 524,288,000 bytes passes 500.0 to the megabyte one.
     */
    private fun formatSize(bytes: Long): String {
        return if (bytes >= 1024 * 1024 * 1024) {
            applicationContext.getString(
                StringIds.sizeInGigabytes,
                bytes / (1024.0 * 1024.0 * 1024.0),
            )
        } else {
            applicationContext.getString(
                StringIds.sizeInMegabytes,
                bytes / (1024.0 * 1024.0),
            )
        }
    }

    private fun showCleanupNotification(
        percent: Int,
        freeBytes: Long,
        reclaimableBytes: Long,
    ) {
        // From Android 13, posting needs the runtime POST_NOTIFICATIONS grant, so the method
        // returns silently without it; older versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val manager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as
                NotificationManager
        // Creating a channel that already exists does not duplicate it, so repeating this on every
        // run still leaves a single channel.
        val channel =
            NotificationChannel(
                "lanrovo_cleaner_scan",
                applicationContext.getString(StringIds.scanChannelName),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = applicationContext.getString(StringIds.scanChannelDescription)
            }
        manager.createNotificationChannel(channel)

        val launchIntent = applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT refreshes the existing intent for request code 0.
        val contentIntent =
            PendingIntent.getActivity(
                applicationContext,
                0,
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val message =
            if (reclaimableBytes > 0) {
                applicationContext.getString(
                    StringIds.reclaimableSpaceMessage,
                    formatSize(reclaimableBytes),
                    formatSize(freeBytes),
                )
            } else {
                applicationContext.getString(StringIds.storageUsageMessage, percent, formatSize(freeBytes))
            }
        val notification =
            NotificationCompat.Builder(applicationContext, "lanrovo_cleaner_scan")
                .setSmallIcon(DrawableIds.notificationIcon)
                .setContentTitle("LanroVo Cleaner")
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build()
        // The fixed id makes each new notice replace the previous one instead of stacking.
        manager.notify(10030, notification)
    }

    override fun doWork(): Result {
        return try {
            val report =
                StorageCleaner(applicationContext).buildReport(false)
            // A missing key, or a value of another type, falls back to zero.
            val total = report["totalBytes"] as? Long ?: 0L
            val free = report["freeBytes"] as? Long ?: 0L
            val reclaimable = report["reclaimableBytes"] as? Long ?: 0L
            val scannedFiles = report["scannedFiles"] as? Int ?: 0
            // Integer division truncates: a total of 1000 with 141 free gives 85 percent used and
            // 15 remaining.
            val percent = if (total > 0L) ((total - free) * 100 / total).toInt() else 0
            val remainingPercent = 100 - percent
            val preferences =
                applicationContext.getSharedPreferences(
                    "lanrovo_cleaner_background",
                    Context.MODE_PRIVATE,
                )
            preferences.edit()
                .putLong("lastScanAt", System.currentTimeMillis())
                .putLong("freeBytes", free)
                .putLong("totalBytes", total)
                .putLong("reclaimableBytes", reclaimable)
                .putInt("scannedFiles", scannedFiles)
                .apply()
            val threshold =
                applicationContext.getSharedPreferences(
                    "lanrovo_cleaner_preferences",
                    Context.MODE_PRIVATE,
                ).getInt("storageAlertPercent", 10)
            // With the default threshold of 10, that example posts nothing unless at least
            // 268,435,456 reclaimable bytes were found.
            if (remainingPercent <= threshold || reclaimable >= 256L * 1024 * 1024) {
                showCleanupNotification(percent, free, reclaimable)
            }
            Result.success()
        } catch (e: Throwable) {
            Result.failure()
        }
    }
}
