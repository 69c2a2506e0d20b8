/*
 * Pins the order given by the app's comparators over app entries (a label plus app, data and cache
 * bytes) and over trash entries keyed by trashedAt.
 */
package pro.lanrovo.lanrovo_cleaner

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ComparatorsTest {
    private fun app(label: String?, app: Long = 0, data: Long = 0, cache: Long = 0) =
        mapOf("label" to label, "appBytes" to app, "dataBytes" to data, "cacheBytes" to cache)

    private fun labels(entries: List<Map<String, Any?>>) = entries.map { it["label"] }

    @Test
    fun labelComparatorSortsCaseInsensitivelyWithAMissingLabelFirst() {
        val sorted = listOf(app("beta"), app("Alpha"), app(null), app("alpha2")).sortedWith(LabelComparator())
        // The comparison ignores case, so Alpha precedes alpha2, and a null label sorts ahead of
        // every text.
        assertEquals(listOf(null, "Alpha", "alpha2", "beta"), labels(sorted))
    }

    @Test
    fun sizeComparatorPutsTheLargestFirstAndTieBreakUsesTheLabel() {
        val entries = listOf(app("b", 1, 1, 1), app("Small", 1), app("A", 2, 0, 1), app("large", 5, 5, 5))
        // Sizes are summed: large 15, b 3, A 3, Small 1. SizeComparator leaves the tied b and A in
        // input order, while TieBreakComparator orders them by label.
        assertEquals(listOf("large", "b", "A", "Small"), labels(entries.sortedWith(SizeComparator())))
        assertEquals(listOf("large", "A", "b", "Small"), labels(entries.sortedWith(TieBreakComparator(SizeComparator()))))
    }

    @Test
    fun tieBreakTakesAMissingLabelAsTheTextNull() {
        val entries = listOf(app("Zed", 1), app(null, 1), app("Mango", 1), app("Apple", 9))
        // A null label compares as the text null, ignoring case, so it falls between Mango and
        // Zed. With case kept, Zed would come before it.
        assertEquals(listOf("Apple", "Mango", null, "Zed"), labels(entries.sortedWith(TieBreakComparator(SizeComparator()))))
    }

    @Test
    fun trashedAtComparatorSortsNewestFirst() {
        val entries = listOf("2026-01-02T00:00:00Z", "2026-03-01T00:00:00Z", "2025-12-31T00:00:00Z")
            .map { JSONObject().put("trashedAt", it) }
        // These ISO-8601 strings are sorted latest first.
        assertEquals(
            listOf("2026-03-01T00:00:00Z", "2026-01-02T00:00:00Z", "2025-12-31T00:00:00Z"),
            entries.sortedWith(TrashedAtComparator()).map { it.getString("trashedAt") },
        )
    }
}
