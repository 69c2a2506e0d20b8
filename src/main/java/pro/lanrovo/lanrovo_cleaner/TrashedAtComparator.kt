/*
 * Compares two JSONObjects by their trashedAt strings, passing the right value to compareValues
 * before the left.
 */
package pro.lanrovo.lanrovo_cleaner

import java.util.Comparator

import org.json.JSONObject

class TrashedAtComparator : Comparator<Any> {
    override fun compare(
        left: Any,
        right: Any,
    ): Int {
        val leftTime = (left as JSONObject).optString("trashedAt")
        val rightTime = (right as JSONObject).optString("trashedAt")
        return compareValues(rightTime, leftTime)
    }
}
