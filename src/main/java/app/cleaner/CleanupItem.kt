/*
 * One cleanup candidate: a file or folder found by the walk (file) or a MediaStore row (uri).
 * Category, selection and duplicate group may change after it is built.
 */
package app.cleaner

import android.net.Uri
import java.io.File

internal class CleanupItem(
    val id: String,
    val name: String,
    val relativeDir: String,
    var category: String,
    val type: String,
    val size: Long,
    val modified: Long,
    var selected: Boolean,
    val file: File? = null,
    val uri: Uri? = null,
) {
    var duplicateGroup: String? = null

    fun toMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "name" to name,
        "relativeDir" to relativeDir,
        "category" to category,
        "type" to type,
        "size" to size,
        "modified" to modified,
        "selected" to selected,
        "duplicateGroup" to duplicateGroup,
    )
}
