/*
 * Stand-in for the permission check that AndroidCleanupWorker calls, which no registry here
 * serves: the platform's Context.checkPermission for this process.
 */
package j

import android.content.Context
import android.os.Process

object a_2 {
    fun a(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
