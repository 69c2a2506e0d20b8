/*
 * Delegates to the wrapped comparator and, only when it returns 0, falls back to compareValues on
 * both labels lowercased.
 */
package pro.lanrovo.lanrovo_cleaner

import java.util.Comparator
import java.util.Locale

class TieBreakComparator(
    private val comparator: Comparator<Any>,
) : Comparator<Any> {
    override fun compare(
        left: Any,
        right: Any,
    ): Int {
        val comparison = comparator.compare(left, right)
        return if (comparison != 0) {
            comparison
        } else {
            // toString turns a missing label into the text null rather than an empty string.
            compareValues(
                (left as Map<String, Any?>)["label"].toString().lowercase(Locale.ROOT),
                (right as Map<String, Any?>)["label"].toString().lowercase(Locale.ROOT),
            )
        }
    }
}
