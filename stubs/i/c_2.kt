/*
 * Stand-in for the notification builder that AndroidCleanupWorker calls, which no registry here
 * serves: d_2 builds an android.app.Notification through the platform's Notification.Builder,
 * b_2 is the big-text style.
 */
package i

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object c_2 {
    class d_2(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun j(icon: Int) = apply { builder.setSmallIcon(icon) }

        fun g(title: CharSequence) = apply { builder.setContentTitle(title) }

        fun f(text: CharSequence) = apply { builder.setContentText(text) }

        fun k(style: b_2) = apply { builder.setStyle(style.style) }

        fun e(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }

        fun d(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }

        fun i(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }

        fun a(): Notification = builder.build()
    }

    class b_2 {
        val style = Notification.BigTextStyle()

        fun h(text: CharSequence) = apply { style.bigText(text) }
    }
}
