/*
 * Stand-in for Android's MediaStore provider, which Robolectric does not have. Registered for the
 * authority "media" (Robolectric.setupContentProvider), it answers a query on the external files
 * collection with one row per file under Environment.getExternalStorageDirectory(), numbered in
 * walk order, and opens the file of a row id from the last query read-only.
 */
package media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import java.io.File
import java.net.URLConnection

class MediaStoreStandIn : ContentProvider() {
    /** The files of the last query, in row order: row id n is listed[n - 1]. */
    @Volatile
    private var listed: List<File> = emptyList()

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        val root = Environment.getExternalStorageDirectory()
        val columns = projection!!
        val cursor = MatrixCursor(columns)
        listed = root.walkTopDown().filter { it.isFile }.toList()
        listed.forEachIndexed { index, file ->
            val row = mapOf(
                "_id" to index + 1L,
                "_display_name" to file.name,
                "_size" to file.length(),
                "date_modified" to file.lastModified() / 1000,
                "mime_type" to URLConnection.guessContentTypeFromName(file.name),
                "relative_path" to file.parentFile!!.relativeTo(root).invariantSeparatorsPath + "/",
            )
            cursor.addRow(columns.map { row[it] })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(listed[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
}
