/*
 * Reads the package names the user excluded from cleanup: the string set protectedPackages in
 * the same preferences file as StorageCleaner's other settings, empty when unset.
 */
package app.cleaner

import android.content.Context

internal object ExclusionStore {
    fun protectedPackageList(context: Context): List<String> =
        context.getSharedPreferences("lanrovo_cleaner_preferences", Context.MODE_PRIVATE)
            .getStringSet("protectedPackages", null).orEmpty().toList()
}
