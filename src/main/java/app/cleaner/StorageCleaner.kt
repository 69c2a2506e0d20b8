/*
 * Finds cleanup candidates on shared storage and returns them as a report map. buildReport picks
 * the storage roots and sums their capacity. With all-files access and a deep scan it walks the
 * roots with scanDirectory; otherwise it queries MediaStore. Both paths use androidMediaPackage
 * and classify to give each entry a category and a default selection. Deep scans then hash
 * same-size files to find duplicates and add per-folder totals. Thresholds, exclusions and the
 * reference time are read once when the object is built, so changed preferences need a new
 * instance.
 */
package app.cleaner

import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale

internal class StorageCleaner(
    private val context: Context,
) {
    /**
     * Every age in classify is measured against this construction time, not the moment each file
     * is looked at.
     */
    private val scanStartSeconds: Long = System.currentTimeMillis() / ONE_SECOND
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "lanrovo_cleaner_preferences",
        Context.MODE_PRIVATE,
    )
    private val oldDownloadsDays: Int = prefs.getInt("oldDownloadsDays", 30)
    private val oldInstallersDays: Int = prefs.getInt("oldInstallersDays", 7)
    /**
     * The preference holds whole MiB as an Int and is widened to Long before multiplying, so large
     * values cannot overflow: the default 100 gives 104,857,600 bytes.
     */
    private val largeFileBytes: Long = prefs.getInt("largeFileMb", 100).toLong() * BYTES_IN_MIB
    private val tempExtensions = setOf("tmp", "temp", "log", "bak", "old", "dmp", "crdownload", "part")
    private val archiveExtensions = setOf("zip", "rar", "7z", "tar", "gz")
    private val installerExtensions = setOf("apk", "xapk", "apks", "apkm")
    /**
     * Read once into a hash set so the per-item check in buildReport is a constant-time lookup.
     */
    private val protectedPackages = ExclusionStore.protectedPackageList(context).toHashSet()

    private fun hasAllFilesAccess(): Boolean {
        // Below Android R this is always true; from R it depends on the all-files permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
    }

    private fun classify(
        name: String,
        parentPath: String,
        sizeBytes: Long,
        modifiedSeconds: Long,
        deepScan: Boolean,
    ): String {
        val lowerName = name.lowercase(Locale.ROOT)
        val lowerPath = parentPath.lowercase(Locale.ROOT)
        val ext = lowerName.substringAfterLast('.', "")
        // Integer division drops partial days: a file changed 2.5 days before scanStartSeconds is
        // 2 days old. A timestamp of 0 gives age 0, so no age-based rule matches it. A time later
        // than the scan start gives a negative age.
        val ageDays = if (modifiedSeconds > 0) (scanStartSeconds - modifiedSeconds) / ONE_DAY else 0L
        // Wrapping in slashes makes "/cache/" match whole segments anywhere, including the first
        // and last: "cache" and "a/cache" match, but "mycache" does not.
        val wrappedPath = "/$lowerPath/"
        // The first matching branch wins. A ".log" file inside Download is therefore "temporary"
        // at any age. Only the installer and downloads rules use the preference thresholds, while
        // archives always use 30 days.
        return when {
            ext in tempExtensions || "/cache/" in wrappedPath || "/tmp/" in wrappedPath || "/.thumbnails/" in wrappedPath -> "temporary"
            ext in installerExtensions && ageDays >= oldInstallersDays -> "installer"
            ext in archiveExtensions && ageDays >= 30 -> "archive"
            // Matches the relative parent path by prefix, so "Download/x" and "Downloads" both
            // count.
            lowerPath.startsWith("download") && ageDays >= oldDownloadsDays -> "downloads"
            deepScan && ageDays >= 30 && listOf(
                "whatsapp/media",
                "telegram/telegram",
                "android/media/com.whatsapp",
                "android/media/org.telegram.messenger",
                "viber/media",
            ).any { it in lowerPath } -> "messenger"
            deepScan && ageDays >= 30 && "screenshot" in lowerPath -> "screenshot"
            // Large files have no age condition and are only reported in deep scans.
            deepScan && sizeBytes >= largeFileBytes -> "large"
            else -> "other"
        }
    }

    // Groups files of equal size by content hash and marks groups with two or more members as duplicates.
    // Returns how many files were submitted for hashing.
    private fun markDuplicates(items: List<CleanupItem>): Int {
        // Only files with a shared size can be identical, so grouping by size first avoids hashing
        // files whose size is unique.
        val bySize = linkedMapOf<Long, MutableList<CleanupItem>>()
        items.forEach { item ->
            if (
                item.type == "file" &&
                item.size >= MIN_DUPLICATE_BYTES
            ) bySize.getOrPut(item.size) { mutableListOf() }.add(item)
        }
        var hashed = 0
        // The count includes files whose hashing fails, so it is the number of attempts.
        bySize.values.filter { it.size > 1 }.forEach { candidates ->
            val byHash = linkedMapOf<String, MutableList<CleanupItem>>()
            candidates.forEach { item ->
                hashed++
                val digest = hashFile(item) ?: return@forEach
                byHash.getOrPut(digest) { mutableListOf() }.add(item)
            }
            // The hex digest becomes the group id, so buildReport can regroup duplicates by
            // duplicateGroup.
            byHash.filterValues { it.size > 1 }.forEach { (digest, duplicates) ->
                duplicates.forEach {
                    it.duplicateGroup = digest
                    // This overwrites the earlier category, so the file is counted only in
                    // duplicate totals.
                    it.category = "duplicate"
                    // Clears any auto-selection from classify, so no copy in a group is
                    // preselected.
                    it.selected = false
                }
            }
        }
        return hashed
    }

    /**
     * Any exception while opening or reading is caught and turns into null.
     */
    private fun hashFile(item: CleanupItem): String? = runCatching {
        val digest = MessageDigest.getInstance("SHA-256")
        val file = item.file
        val uri = item.uri
        val input = when {
            file != null -> FileInputStream(file)
            uri != null -> context.contentResolver.openInputStream(uri)
            else -> return null
        } ?: return null
        // use closes the stream even if read throws.
        input.use { stream ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = stream.read(buffer)
                // read returns -1 at end of stream, which ends the loop.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Gives 64 lowercase hex characters for a SHA-256 digest.
        digest.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    /**
     * Built at most once, on first use. Null if the query fails, which turns off corpse detection
     * in androidMediaPackage and makes the report set corpseFinderAvailable to false. Names are
     * lowercased to match the lowercased candidate.
     */
    private val installedPackages: Set<String>? by lazy {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstalledApplications(0)
            }.mapTo(linkedSetOf()) { it.packageName.lowercase(Locale.ROOT) }
        }.getOrNull()
    }

    /**
     * The canonical form differs when the path passes through a symlink. If resolution fails, the
     * directory is also treated as escaping and is not entered.
     */
    private fun isSymlinkEscape(file: File): Boolean = runCatching {
        file.canonicalFile != file.absoluteFile
    }.getOrDefault(true)

    // Returns the package name of an Android/media folder whose app is not installed, or null otherwise.
    private fun androidMediaPackage(path: String): String? {
        // MediaStore relative paths end with "/" and may be joined with a name by the caller, so
        // slashes are trimmed and separators normalized first.
        val clean = path.replace('\\', '/').trim('/')
        if (!clean.startsWith("Android/media/", ignoreCase = true)) return null
        // For example, "Android/media/com.example.app/x.jpg" gives "com.example.app".
        val packageName = clean.substring("Android/media/".length).substringBefore('/').lowercase(Locale.ROOT)
        // Requires at least two dot-separated segments that start with a letter: "com.example"
        // passes, "media" does not.
        if (!PACKAGE_PATTERN.matches(packageName)) return null
        val knownPackages = installedPackages ?: return null
        return packageName.takeIf { it !in knownPackages }
    }

    private fun createItem(
        file: File,
        root: File,
        category: String,
        size: Long,
        autoSelect: Boolean,
    ): CleanupItem {
        // Uses '/' separators on every platform. A top-level entry gets "" as its parent
        // directory. The "path:" id prefix keeps file-walk items apart from "content:" items in
        // buildReport's distinctBy.
        val relative = file.relativeTo(root).invariantSeparatorsPath
        return CleanupItem(
            "path:${file.absolutePath}",
            file.name.ifBlank { relative },
            relative.substringBeforeLast('/', ""),
            category,
            if (file.isDirectory) "directory" else "file",
            size,
            file.lastModified() / ONE_SECOND,
            autoSelect,
            file = file,
        )
    }

    private fun scanDirectory(root: File, deepScan: Boolean): List<CleanupItem> {
        val items = mutableListOf<CleanupItem>()
        // An explicit LIFO stack gives a depth-first walk without recursion. Top-level entries
        // start at depth 1.
        val stack = ArrayDeque<Pair<File, Int>>()
        root.listFiles()?.forEach { stack += it to 1 }
        // The limit counts collected items, not visited files. Entries still on the stack are
        // dropped once it is reached.
        while (stack.isNotEmpty() && items.size < SCAN_LIMIT) {
            val (file, depth) = stack.removeLast()
            // relativeTo throws when the file cannot be expressed under root, and such entries are
            // skipped.
            val relative = runCatching { file.relativeTo(root).invariantSeparatorsPath }.getOrNull() ?: continue
            // Skipping here also skips the whole subtree, because its children are never pushed.
            if (
                relative == "Android/data" || relative.startsWith("Android/data/") ||
                relative == "Android/obb" || relative.startsWith("Android/obb/") ||
                relative == TRASH_FOLDER || relative.startsWith("$TRASH_FOLDER/")
            ) continue
            if (file.isDirectory) {
                val children = file.listFiles()
                // A directory with children is only walked, never reported. A null result from
                // listFiles takes the same path as an empty directory.
                if (!children.isNullOrEmpty()) {
                    // At MAX_SCAN_DEPTH, or for a symlinked directory, the children are not
                    // pushed, yet the directory is still passed over, so its contents never
                    // appear.
                    if (depth < MAX_SCAN_DEPTH && !isSymlinkEscape(file)) children.forEach { stack += it to depth + 1 }
                    continue
                }
                // An empty folder under the Android/media folder of an uninstalled package becomes
                // "corpse"; any other becomes "empty". Either way its size is 0 and it is never
                // auto-selected.
                val category = if (androidMediaPackage(relative) == null) "empty" else "corpse"
                items += createItem(file, root, category, 0L, false)
            } else if (file.isFile) {
                val packageName = androidMediaPackage(relative)
                val category = if (packageName == null) {
                    classify(file.name, relative.substringBeforeLast('/', ""), file.length(), file.lastModified() / ONE_SECOND, deepScan)
                } else {
                    "corpse"
                }
                // Deep scans keep "other" files as well, so markDuplicates and categoryBreakdown
                // can see them. buildReport drops them from the candidates later.
                if (category != "other" || deepScan) items += createItem(
                    file,
                    root,
                    category,
                    file.length(),
                    category == "temporary" || category == "installer",
                )
            }
        }
        return items
    }

    private fun queryMediaStore(deepScan: Boolean): List<CleanupItem> {
        val items = mutableListOf<CleanupItem>()
        // VOLUME_EXTERNAL covers every external volume, not just the primary one.
        val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.RELATIVE_PATH,
        )
        // If the query returns null, the method returns an empty list.
        context.contentResolver.query(collection, projection, null, null, null)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
            val modifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)
            val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH)
            // The limit is checked on every row, so at most SCAN_LIMIT items are added.
            while (cursor.moveToNext() && items.size < SCAN_LIMIT) {
                val id = cursor.getLong(idColumn)
                val name = cursor.getString(nameColumn).orEmpty()
                val size = cursor.getLong(sizeColumn).coerceAtLeast(0L)
                val modified = cursor.getLong(modifiedColumn).coerceAtLeast(0L)
                val relativePath = cursor.getString(pathColumn).orEmpty()
                // Corpse detection runs only with all-files access. The relative path ends in "/",
                // so appending the name gives the full path that androidMediaPackage expects.
                val category = if (hasAllFilesAccess() && androidMediaPackage(relativePath + name) != null) "corpse" else classify(name, relativePath, size, modified, deepScan)
                if (category != "other" || deepScan) {
                    val uri = ContentUris.withAppendedId(collection, id)
                    items += CleanupItem(
                        "content:$uri",
                        name,
                        relativePath,
                        category,
                        "file",
                        size,
                        modified,
                        category == "temporary" || category == "installer",
                        uri = uri,
                    )
                }
            }
        }
        return items
    }

    // Sums file sizes per top-level folder and returns the 20 largest folders.
    private fun categoryBreakdown(items: List<CleanupItem>): List<Map<String, Any>> {
        val buckets = linkedMapOf<String, Pair<Long, Int>>()
        items.filter { it.type == "file" }.forEach { item ->
            val bucket = item.relativeDir.trim('/').ifBlank {
                item.name
            }.substringBefore('/').ifBlank { "Other" }
            val current = buckets[bucket] ?: (0L to 0)
            buckets[bucket] = (current.first + item.size) to (current.second + 1)
        }
        // The sort is stable, so folders with equal totals keep their first-seen order.
        val sorted = buckets.entries.sortedByDescending { it.value.first }.take(20)
        return sorted.map { (name, value) ->
            mapOf(
                "name" to name,
                "sizeBytes" to value.first,
                "files" to value.second,
            )
        }
    }

    private fun storageRoots(externalRoot: File): List<File> {
        // Before R only the primary external root is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return listOf(externalRoot)
        val manager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        // Volumes without a directory, such as unmounted ones, are dropped. The primary root
        // usually appears twice and is reduced to one by canonical path, with the first copy kept.
        return (listOf(externalRoot) + manager.storageVolumes.mapNotNull { it.directory })
            .filter { it.exists() && it.isDirectory }
            .distinctBy { runCatching { it.canonicalPath }.getOrDefault(it.absolutePath) }
    }

    fun buildReport(deepScan: Boolean): Map<String, Any> {
        val externalRoot = Environment.getExternalStorageDirectory()
        val roots = storageRoots(externalRoot)
        // Volumes whose StatFs fails are left out of both sums.
        val stats = roots.mapNotNull { root -> runCatching { StatFs(root.absolutePath) }.getOrNull() }
        val total = stats.sumOf { it.totalBytes }
        val free = stats.sumOf { it.availableBytes }
        // Same rule as hasAllFilesAccess.
        val fullFileAccess = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager())
        // The file walk needs both a deep scan and full access. Every other case uses MediaStore,
        // still honoring deepScan for classification.
        val items = if (fullFileAccess && deepScan) {
            roots.flatMap { scanDirectory(it, true) }
        } else {
            queryMediaStore(deepScan)
        }
        val hashedCandidates = if (deepScan) markDuplicates(items) else 0
        // Zero-byte entries are dropped except empty folders, and so is everything under the
        // Android/media folder of a protected package. Among repeated ids the first is kept.
        // Results run newest first, then largest.
        val candidates = items
            .filterNot { it.category == "other" }
            .filter { it.size > 0 || it.category == "empty" }
            .filterNot {
                val path = "${it.relativeDir.trimEnd('/')}/${it.name}"
                path.startsWith("Android/media/", ignoreCase = true) &&
                    path.substring("Android/media/".length).substringBefore('/') in protectedPackages
            }
            .distinctBy { it.id }
            .sortedWith(compareByDescending<CleanupItem> { it.modified }.thenByDescending { it.size })
        // Only the shown list is capped. Category totals and counts below use every candidate.
        val shownCandidates = candidates.take(MAX_RESULTS)
        val byCategory = linkedMapOf<String, Long>()
        // Duplicates are left out here and added once below, so they are not counted twice.
        candidates.filter { it.duplicateGroup == null }.forEach {
            byCategory[it.category] = (byCategory[it.category] ?: 0L) + it.size
        }
        // Every duplicate group keeps its largest copy; the rest counts as reclaimable.
        val duplicateBytes = candidates.filter { it.duplicateGroup != null }
            .groupBy { it.duplicateGroup }
            .values
            .sumOf { group -> group.sumOf { it.size } - (group.maxOfOrNull { it.size } ?: 0L) }
        // For example, a group of three 10 MB copies adds 20 MB.
        if (duplicateBytes > 0L) byCategory["duplicate"] = duplicateBytes
        val storageBuckets = if (deepScan) categoryBreakdown(items) else emptyList()
        // reclaimableBytes sums the category totals. scanTruncated becomes true once collection
        // reaches SCAN_LIMIT. duplicateGroups counts distinct digests over all items.
        return mapOf(
            "totalBytes" to total,
            "freeBytes" to free,
            "reclaimableBytes" to byCategory.values.sum(),
            "scannedFiles" to items.count { it.type == "file" },
            "limitedAccess" to !fullFileAccess,
            "scanTruncated" to (items.size >= SCAN_LIMIT),
            "resultsTruncated" to (candidates.size > shownCandidates.size),
            "totalCandidates" to candidates.size,
            "completedAt" to Instant.now().toString(),
            "items" to shownCandidates.map { it.toMap() },
            "categoryBytes" to byCategory,
            "duplicateGroups" to items.mapNotNull { it.duplicateGroup }.distinct().size,
            "duplicateFilesHashed" to hashedCandidates,
            "corpseFinderAvailable" to (fullFileAccess && installedPackages != null),
            "excludedCount" to protectedPackages.size,
            "storageBuckets" to storageBuckets,
        )
    }

    private companion object {
        const val BYTES_IN_MIB = 1024L * 1024L
        const val SCAN_LIMIT = 100_000
        const val MAX_RESULTS = 5_000
        const val ONE_SECOND = 1_000L
        const val ONE_DAY = 86_400L
        /**
         * 128 KiB, that is 131,072 bytes. Smaller files are never hashed.
         */
        const val MIN_DUPLICATE_BYTES = 128L * 1024L
        /**
         * Directories at this depth are not entered.
         */
        const val MAX_SCAN_DEPTH = 24
        const val TRASH_FOLDER = ".LanroVoCleanerTrash"
        /**
         * Lowercase package names with at least one dot, each segment made of letters, digits or
         * underscores.
         */
        val PACKAGE_PATTERN = Regex("^[a-z][a-z0-9_]*(\\.[a-z0-9_]+){1,}$")
    }
}
