/*
 * Checks the single-delivery rule of MutableSingleLiveData and the defaults of the two normalize
 * functions.
 */
package im.arena.commons

import androidx.activity.ComponentActivity
import im.arena.basiccard.BasicCardState
import im.arena.realtimedata.model.OrderBy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun eachValueReachesObserversOnce() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val liveData = MutableSingleLiveData<String>()
        val first = mutableListOf<String>()
        val later = mutableListOf<String>()
        liveData.observe(activity) { first += it }
        liveData.value = "one"
        // On registration this observer is handed "one" again, but the pending flag is already
        // clear, so it drops it.
        liveData.observe(activity) { later += it }
        // Setting "two" raises the flag once, and the first observer to run clears it, so only one
        // of the two observers gets "two" and the lists join to ["one", "two"].
        liveData.value = "two"
        assertEquals(listOf("one", "two"), first + later)
    }

    @Test
    fun normalizeGivesTheDefaultForUnknownValues() {
        // Both "sideways" and null fall back to NEWEST, while BasicCardState matches "Pinned"
        // regardless of case.
        assertEquals(
            listOf(OrderBy.OLDEST, OrderBy.NEWEST, OrderBy.NEWEST),
            listOf("oldest", "sideways", null).map { OrderBy.normalize(it) }
        )
        assertEquals(
            listOf(BasicCardState.PINNED, BasicCardState.SUMMARY, BasicCardState.DEFAULT, BasicCardState.DEFAULT),
            listOf("Pinned", "SUMMARY", "urgent", null).map { BasicCardState.normalize(it) }
        )
    }
}
