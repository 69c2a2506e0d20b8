/*
 * Compares two maps by the sum of their app, data and cache byte counts, passing the right total
 * to compareValues before the left.
 */
package pro.lanrovo.lanrovo_cleaner

import java.util.Comparator

class SizeComparator : Comparator<Any> {
    override fun compare(
        left: Any,
        right: Any,
    ): Int {
        val l = (left as Map<String, Any?>)
        val r = (right as Map<String, Any?>)
        // All three values must be present Longs, or the cast throws.
        val leftBytes = (l["appBytes"] as Long) + (l["dataBytes"] as Long) + (l["cacheBytes"] as Long)
        val rightBytes = (r["appBytes"] as Long) + (r["dataBytes"] as Long) + (r["cacheBytes"] as Long)
        return compareValues(rightBytes, leftBytes)
    }
}
