/*
 * Runs AndroidCleanupWorker against a storage root whose size is set through ShadowStatFs, with
 * notification permission granted or denied per test. Each test reads the notification posted with
 * id 10030 and the figures the worker writes to the lanrovo_cleaner_background preferences. One
 * test goes through MainActivity and the scheduling it starts, which runs the worker on another
 * thread; the others call doWork directly.
 */
package pro.lanrovo.lanrovo_cleaner

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.io.RandomAccessFile
import media.MediaStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class AndroidCleanupWorkerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val root: File = Environment.getExternalStorageDirectory()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun registerMediaStore() {
        ShadowEnvironment.addExternalDir("emulated")
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
    }

    /** Registers a storage of 1,000,000 blocks with availableBlocks free. */
    private fun storage(availableBlocks: Int) = ShadowStatFs.registerStats(root, 1_000_000, availableBlocks, availableBlocks)

    private fun notifications(granted: Boolean) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Runs the worker synchronously on the test thread with empty parameters.
     */
    private fun run() = AndroidCleanupWorker(context, WorkerParameters()).doWork()

    private fun text(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun background() = context.getSharedPreferences("lanrovo_cleaner_background", Context.MODE_PRIVATE)

    @Test
    fun mainActivitySchedulesTheCheckThatWarnsOfLowStorage() {
        notifications(true)
        storage(50_000)
        // setup calls onCreate, which enqueues the work. It then runs on a background thread, so
        // the loop below polls every 50 ms for up to 30 s until the notification appears.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val deadline = System.currentTimeMillis() + 30_000
        while (notifications.getNotification(10030) == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val notification = notifications.getNotification(10030)
        // 204,800,000 / 1,048,576 = 195.3 MB free, and 5% of the blocks free shows as 95% used.
        assertEquals("Storage 95% used, 195.3 MB free", text(notification))
        assertEquals("lanrovo_cleaner_scan", notification.channelId)
        // Tapping the notification is expected to open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(4_096_000_000L, background().getLong("totalBytes", 0))
        assertEquals(204_800_000L, background().getLong("freeBytes", 0))
        assertTrue(background().getLong("lastScanAt", 0) > 0)
    }

    @Test
    fun withoutNotificationPermissionTheFiguresAreStoredAndNothingIsPosted() {
        notifications(false)
        storage(50_000)
        // assertSame works because success() hands out one shared Result.
        assertSame(Worker.Result.success(), run())
        assertEquals(204_800_000L, background().getLong("freeBytes", 0))
        assertNull(notifications.getNotification(10030))
    }

    @Test
    fun muchReclaimableSpacePostsTheReclaimableMessage() {
        notifications(true)
        storage(900_000)
        RandomAccessFile(File(root, "big.tmp"), "rw").use { it.setLength(300L * 1024 * 1024) }
        assertSame(Worker.Result.success(), run())
        // 300 × 1024 × 1024 bytes prints as 300.0 MB, so MB means MiB. 900,000 × 4096 bytes prints
        // as 3.4 GB, that is 3,686,400,000 / 1024³.
        assertEquals("300.0 MB can be freed, 3.4 GB free", text(notifications.getNotification(10030)))
        assertEquals(300L * 1024 * 1024, background().getLong("reclaimableBytes", 0))
        // The scan counts only big.tmp, and all of its bytes are reclaimable.
        assertEquals(1, background().getInt("scannedFiles", 0))
    }

    @Test
    fun enoughFreeAndLittleReclaimableSpacePostsNothing() {
        notifications(true)
        storage(900_000)
        RandomAccessFile(File(root, "small.tmp"), "rw").use { it.setLength(1024) }
        assertSame(Worker.Result.success(), run())
        // At 10% used, 1 KiB to reclaim is too little for either message.
        assertNull(notifications.getNotification(10030))
    }

    @Test
    fun aFailingScanEndsWithFailure() {
        // Stores the setting as a string. The test expects doWork to return failure instead of
        // throwing.
        context.getSharedPreferences("lanrovo_cleaner_preferences", Context.MODE_PRIVATE)
            .edit().putString("oldDownloadsDays", "30").apply()
        assertSame(Worker.Result.failure(), run())
    }
}
