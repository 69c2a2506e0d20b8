/*
 * Stand-in for androidx.core's NotificationCompat, which no registry here serves: Builder builds
 * an android.app.Notification through the platform's Notification.Builder, BigTextStyle is the
 * big-text style.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

object NotificationCompat {
    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }

        fun setContentTitle(title: CharSequence) = apply { builder.setContentTitle(title) }

        fun setContentText(text: CharSequence) = apply { builder.setContentText(text) }

        /**
         * Only BigTextStyle is accepted here, whereas androidx's setStyle takes any
         * NotificationCompat.Style.
         */
        fun setStyle(style: BigTextStyle) = apply { builder.setStyle(style.style) }

        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }

        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }

        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }

        fun build(): Notification = builder.build()
    }

    class BigTextStyle {
        val style = Notification.BigTextStyle()

        fun bigText(text: CharSequence) = apply { style.bigText(text) }
    }
}
