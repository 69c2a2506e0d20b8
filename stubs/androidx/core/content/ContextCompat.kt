/*
 * Stand-in for androidx.core's ContextCompat, which no registry here serves: checkSelfPermission
 * is the platform's Context.checkPermission for this process.
 */
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
