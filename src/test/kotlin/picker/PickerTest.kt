/*
 * Samples both pickers many times and checks how their results are spread.
 */
package picker

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PickerTest {
    @Test
    fun weightedPickFollowsWeightsAndNeverPicksZeroWeight() {
        // Weights 1 and 3 need not add up to 1: "a" comes a quarter of the time.
        val picker = WeightedPicker(arrayOf(0f to "first", 1f to "a", 3f to "b", 0f to "last"))
        // In 8000 picks "a" is expected about 2000 times; the share may be off by 0.03.
        val counts = List(8000) { picker.pick() }.groupingBy { it }.eachCount()
        assertNull(counts["first"])
        assertNull(counts["last"])
        assertEquals(0.25, counts.getValue("a") / 8000.0, 0.03)
    }

    @Test
    fun indexPickerNeverRepeatsOneOfItsLastResults() {
        val picker = IndexPicker(2)
        val picks = List(500) { picker.next(4) }
        // Each pick is compared with the two before it, e.g. pick 5 with picks 3 and 4; the first
        // two picks have fewer to compare with.
        for (i in picks.indices) assertTrue(picks[i] !in picks.subList(maxOf(0, i - 2), i), "pick $i")
        // Avoiding recent results still leaves all four indices in use.
        assertEquals(setOf(0, 1, 2, 3), picks.toSet())
    }
}
