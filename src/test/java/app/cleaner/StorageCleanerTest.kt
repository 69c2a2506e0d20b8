/*
 * Checks StorageCleaner.buildReport under Robolectric by laying real files under the external
 * storage root and reading the returned map's items and totals. Each test sets the
 * all-files-access app op, and sometimes the cleaner's preferences, before building the cleaner,
 * so the report reflects that setup. The MediaStoreStandIn provider, registered before every test,
 * answers MediaStore queries by walking the same root. Those queries are the source of the
 * content: ids whenever access is limited.
 */
package app.cleaner

import android.app.AppOpsManager
import android.content.Context
import android.os.Environment
import java.io.File
import java.io.RandomAccessFile
import media.MediaStoreStandIn
import org.junit.Assert.assertEquals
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
class StorageCleanerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val root: File = Environment.getExternalStorageDirectory()

    @Before
    fun registerMediaStore() {
        ShadowEnvironment.addExternalDir("emulated")
        // Runs before each test, so every StorageCleaner built below queries the provider
        // registered for authority media.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
    }

    /** Lays a sparse file whose first byte is seed, changed ageDays ago. */
    private fun put(path: String, size: Long, ageDays: Long = 0, seed: Int = 1): File {
        // Only byte 0 holds seed and setLength pads the rest with zeros. Two files of the same
        // size and seed therefore have identical content, which the duplicate tests rely on.
        val file = File(root, path)
        file.parentFile!!.mkdirs()
        RandomAccessFile(file, "rw").use {
            it.write(seed)
            it.setLength(size)
        }
        // Backdates by whole days of 86,400,000 ms: ageDays = 40 sets the time 3,456,000,000 ms
        // before now.
        file.setLastModified(System.currentTimeMillis() - ageDays * 86_400_000L)
        return file
    }

    /**
     * The report's limitedAccess follows this mode in every test here: ignored gives true, allowed
     * gives false.
     */
    private fun allFilesAccess(allowed: Boolean) =
        shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            context.applicationInfo.uid,
            context.packageName,
            if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED,
        )

    /**
     * This is the preferences file that ExclusionStore reads protectedPackages from. Values
     * written to it before the cleaner is built change the thresholds and exclusions.
     */
    private fun preferences() = context.getSharedPreferences("lanrovo_cleaner_preferences", Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    private fun items(report: Map<String, Any>) = report["items"] as List<Map<String, Any?>>

    /**
     * Keys by name, so two items of the same name collapse into one entry. The duplicate tests
     * therefore filter items instead of using this.
     */
    private fun categories(report: Map<String, Any>) =
        items(report).associate { it["name"] to it["category"] }

    @Test
    fun quickReportListsMediaStoreCandidatesWithLimitedAccess() {
        // With limited access, the quick report lists only what the MediaStore query returns.
        // new.apk, at age 0, is not an installer candidate, and x.jpg is not a corpse.
        allFilesAccess(false)
        put("cache.tmp", 10)
        put("Download/old.apk", 20, ageDays = 10)
        put("new.apk", 30)
        put("Documents/old.zip", 40, ageDays = 40)
        put("Download/report.pdf", 50, ageDays = 40)
        put("Android/media/com.gone.app/x.jpg", 60, ageDays = 40)
        val report = StorageCleaner(context).buildReport(false)
        assertEquals(
            mapOf("cache.tmp" to "temporary", "old.apk" to "installer", "old.zip" to "archive", "report.pdf" to "downloads"),
            categories(report),
        )
        // Only the temporary and installer items start selected; the archive and the old download
        // do not.
        assertEquals(listOf("cache.tmp", "old.apk"), items(report).filter { it["selected"] == true }.map { it["name"] })
        assertTrue(items(report).all { (it["id"] as String).startsWith("content:") })
        assertEquals(true, report["limitedAccess"])
        // The sum covers every listed item, selected or not: 10 + 20 + 40 + 50 = 120, whereas the
        // selected ones alone give 30.
        assertEquals(120L, report["reclaimableBytes"])
        assertEquals(emptyList<Any>(), report["storageBuckets"])
    }

    @Test
    fun quickReportFindsCorpsesOnlyWithAllFilesAccess() {
        allFilesAccess(true)
        put("Android/media/com.gone.app/x.jpg", 60)
        put("Android/media/pro.lanrovo.lanrovo_cleaner/y.jpg", 70)
        val report = StorageCleaner(context).buildReport(false)
        // The folder of com.gone.app is a corpse even at age 0, while the folder named for the
        // app's own package is skipped.
        assertEquals(mapOf("x.jpg" to "corpse"), categories(report))
        assertEquals(false, report["limitedAccess"])
        assertEquals(true, report["corpseFinderAvailable"])
    }

    @Test
    fun deepReportWalksTheStorageRootsWithAllFilesAccess() {
        allFilesAccess(true)
        // A threshold of 1 MB makes the 2 MiB big.mp4 a large file.
        preferences().edit().putInt("largeFileMb", 1).apply()
        put("WhatsApp/Media/old.jpg", 10, ageDays = 40)
        put("Pictures/Screenshots/shot.png", 20, ageDays = 40)
        put("Movies/big.mp4", 2L * 1024 * 1024)
        File(root, "Empty").mkdirs()
        put("Android/media/com.gone.app/x.jpg", 30)
        put("Android/data/com.some.app/cache.tmp", 40)
        put(".LanroVoCleanerTrash/old.tmp", 50)
        put("notes.txt", 60)
        val report = StorageCleaner(context).buildReport(true)
        assertEquals(
            mapOf("old.jpg" to "messenger", "shot.png" to "screenshot", "big.mp4" to "large", "Empty" to "empty", "x.jpg" to "corpse"),
            categories(report),
        )
        assertTrue(items(report).all { (it["id"] as String).startsWith("path:") })
        assertEquals(false, report["limitedAccess"])
        // Seven files are laid but only 5 are counted. The .tmp files under Android/data and
        // .LanroVoCleanerTrash are also not listed, although a root .tmp is temporary elsewhere.
        assertEquals(5, report["scannedFiles"])
    }

    @Test
    fun deepReportMarksSameContentAsDuplicatesAndSumsFolders() {
        allFilesAccess(true)
        put("Music/a.bin", 200 * 1024L, seed = 7)
        put("Music/copy/a.bin", 200 * 1024L, seed = 7)
        put("Music/b.bin", 200 * 1024L, seed = 8)
        put("Docs/one.txt", 100)
        put("Docs/two.txt", 100)
        val report = StorageCleaner(context).buildReport(true)
        val duplicates = items(report).filter { it["category"] == "duplicate" }
        assertEquals(listOf("a.bin", "a.bin"), duplicates.map { it["name"] })
        assertEquals(1, duplicates.map { it["duplicateGroup"] }.distinct().size)
        assertTrue(duplicates.none { it["selected"] == true })
        // Both a.bin copies are duplicates but only one copy's 204,800 bytes are counted. b.bin
        // has the same size but a different first byte, so it is hashed (3 in all) and left out.
        assertEquals(mapOf("duplicate" to 200 * 1024L), report["categoryBytes"])
        assertEquals(1, report["duplicateGroups"])
        assertEquals(3, report["duplicateFilesHashed"])
        // The Docs files are identical too, yet they are not hashed. Duplicate candidates
        // therefore need more than 100 bytes, while 200 KiB is enough.
        assertEquals(
            listOf(
                mapOf("name" to "Music", "sizeBytes" to 600 * 1024L, "files" to 3),
                mapOf("name" to "Docs", "sizeBytes" to 200L, "files" to 2),
            ),
            report["storageBuckets"],
        )
    }

    @Test
    fun deepReportReadsExclusionsThresholdsAndStorageFigures() {
        allFilesAccess(true)
        // Registers 100 total, 20 free and 10 available blocks. freeBytes follows the available
        // count, 10 × BLOCK_SIZE, not the free one.
        ShadowStatFs.registerStats(root, 100, 20, 10)
        put("Android/media/com.kept.app/junk.tmp", 10)
        put("kept.tmp", 10)
        put("app.apk", 10, ageDays = 5)
        preferences().edit()
            .putStringSet("protectedPackages", setOf("com.kept.app"))
            .putInt("oldInstallersDays", 3)
            .apply()
        val report = StorageCleaner(context).buildReport(true)
        assertEquals(mapOf("kept.tmp" to "temporary", "app.apk" to "installer"), categories(report))
        // junk.tmp lies in the folder of the protected com.kept.app, so it is counted as excluded
        // instead of listed. app.apk at 5 days passes the 3-day installer setting.
        assertEquals(1, report["excludedCount"])
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, report["totalBytes"])
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, report["freeBytes"])
    }

    @Test
    fun deepReportWithoutAllFilesAccessHashesThroughContentUris() {
        allFilesAccess(false)
        put("Music/a.bin", 200 * 1024L, seed = 7)
        put("Backup/a.bin", 200 * 1024L, seed = 7)
        put("WhatsApp/Media/old.jpg", 10, ageDays = 40)
        val report = StorageCleaner(context).buildReport(true)
        // Without file paths, both a.bin copies are hashed through the provider's openFile and
        // still form one group.
        assertEquals(listOf("duplicate", "duplicate", "messenger"), items(report).map { it["category"] as String }.sorted())
        assertTrue(items(report).all { (it["id"] as String).startsWith("content:") })
        assertEquals(true, report["limitedAccess"])
        assertEquals(1, report["duplicateGroups"])
    }
}
