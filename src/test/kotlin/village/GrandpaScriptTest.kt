/*
 * Tests GrandpaScript's action queue through anonymous subclasses that count doThink calls. update
 * takes seconds, so update(0.25f) matches a WaitAction(250). The tests cover actions that finish
 * on entry, when think runs, finish against cancel, non-blocking actions and delays.
 */
package village

import actions.WaitAction
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class GrandpaScriptTest {
    private val log = mutableListOf<String>()
    private var thinks = 0

    /**
     * Builds a script whose build runs onBuild and whose doThink counts and then runs onThink, and
     * starts it, so its queue is filled before the first update.
     */
    private fun started(onBuild: GrandpaScript.() -> Unit, onThink: GrandpaScript.() -> Unit = {}) =
        object : GrandpaScript("test") {
            override fun build() = onBuild()
            override fun doThink() {
                thinks++
                onThink()
            }
        }.also { it.start() }

    @Test
    fun actionDoneInItsStartIsDroppedAndNextEnteredInSameTick() {
        // Both callbacks end as they start, so a single update runs a and b and then stops on the
        // wait.
        val s = started({
            addCallback { log += "a" }
            addCallback { log += "b" }
            add(WaitAction(1000))
        })
        s.update(0.25f)
        assertEquals(listOf("a", "b"), log)
        assertIs<WaitAction>(s.controller.current())
    }

    @Test
    fun thinkRunsOnlyWhenQueueIsIdleAndItsActionStartsInSameTick() {
        val s = started({ add(WaitAction(250)) }, { add(WaitAction(1000)) })
        // The 250 ms wait uses up the first update, so think does not run yet.
        s.update(0.25f)
        assertEquals(0, thinks)
        s.update(0.25f)
        assertEquals(1, thinks)
        // The wait that think added has already become the current action in that same update.
        assertEquals(WaitAction::class, s.controller.currentType)
        // These 0.75 s stay within that 1000 ms wait, so think is not called again.
        repeat(3) { s.update(0.25f) }
        assertEquals(1, thinks)
    }

    @Test
    fun finishWaitsForQueueToDrainAndSignalsOnce() {
        var signals = 0
        val s = started({ add(WaitAction(250)) })
        s.onFinishSignal.add { signals++ }
        s.update(0.25f)
        // finish only marks the end; the queued work still runs, and the script ends on the next
        // update.
        s.finish()
        assertFalse(s.isFinished)
        s.update(0.25f)
        assertTrue(s.isFinished)
        assertFalse(s.isCancelled)
        // An ending script does not think.
        assertEquals(0, thinks)
        // A second finish and update produce no second signal.
        s.finish()
        s.update(0.25f)
        assertEquals(1, signals)
        // With an empty build there is nothing to wait for, so finish ends the script at once.
        assertTrue(started({}).apply { finish() }.isFinished)
    }

    @Test
    fun cancelEndsAtOnceAndDropsTheQueue() {
        var signals = 0
        val s = started({
            add(WaitAction(1000))
            addCallback { log += "late" }
        })
        s.onFinishSignal.add { signals++ }
        s.update(0.25f)
        val wait = s.controller.current()!!
        // cancel ends the running wait as well, and the queued "late" callback never runs.
        s.cancel()
        assertTrue(s.isFinished && s.isCancelled)
        assertTrue(wait.isFinished)
        s.update(0.25f)
        // A second cancel after the end adds no signal.
        s.cancel()
        assertEquals(emptyList(), log)
        assertEquals(1, signals)
    }

    @Test
    fun nonBlockingActionRunsBesideTheQueue() {
        val side = WaitAction(1000).apply { setBlocking(false) }
        val s = started({
            add(side)
            addCallback { log += "next" }
            add(WaitAction(1000))
        })
        // The queue does not wait for the non-blocking action, so "next" runs in the first update.
        s.update(0.25f)
        assertEquals(listOf("next"), log)
        s.update(0.25f)
        // After two updates side has 0.25 s of actionTime, so only one of them counted toward it,
        // and it keeps running beside the current wait.
        assertEquals(0.25f, side.actionTime)
        assertFalse(side.isFinished)
        assertTrue(s.controller.current() !== side)
    }

    @Test
    fun delayPostponesAnActionsStart() {
        // With a 0.5 s delay the callback waits out two quarter-second updates.
        val s = started({ add(GrandpaScript.Callback { log += "cb" }.apply { setDelay(0.5f) }) })
        s.update(0.25f)
        assertEquals(emptyList(), log)
        s.update(0.25f)
        assertEquals(listOf("cb"), log)
    }
}
