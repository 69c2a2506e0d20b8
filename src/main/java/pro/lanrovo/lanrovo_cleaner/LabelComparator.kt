/*
 * Compares two maps by their label strings lowercased with Locale.ROOT, treating a missing label
 * as empty, and returns compareValues for that pair.
 */
package pro.lanrovo.lanrovo_cleaner

import java.util.Comparator
import java.util.Locale

class LabelComparator : Comparator<Any> {
    override fun compare(
        left: Any,
        right: Any,
    ): Int =
        compareValues(
            ((left as Map<String, Any?>)["label"] as String? ?: "").lowercase(Locale.ROOT),
            ((right as Map<String, Any?>)["label"] as String? ?: "").lowercase(Locale.ROOT),
        )
}
