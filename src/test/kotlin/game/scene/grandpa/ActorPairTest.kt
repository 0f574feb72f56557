/*
 * Checks that an ActorPair takes over choosing the next actions of two GrandpaScripts, links them
 * as each other's partners, and ends when either side ends. One side runs on the dog and the other
 * on the cow of one landscape, so each landscape.tick advances both. The counters record pair
 * steps, the scripts' own thinks and pair finishes.
 */
package game.scene.grandpa

import actions.WaitAction
import scenery.LandscapeView
import village.GrandpaScript
import village.VillageLandscape
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ActorPairTest {
    private val landscape = VillageLandscape().also { LandscapeView(it) }

    /**
     * Counts doThink calls, so the test can tell whether the pair or the script itself chose the
     * next action.
     */
    private class Side(id: String) : GrandpaScript(id) {
        var thinks = 0
        override fun doThink() {
            thinks++
        }
    }

    private val a = Side("a").also { landscape.lifePart.dog.runScript(it) }
    private val b = Side("b").also { landscape.lifePart.cow.runScript(it) }
    private var stepsA = 0
    private var stepsB = 0
    private var finishes = 0

    /**
     * Each step queues a 250 ms wait, so a 250 ms tick ends that wait and asks the pair for the
     * side's next step.
     */
    private val pair = object : ActorPair(a, b, StartMode.BOTH) {
        override fun nextStepA(s: GrandpaScript) {
            stepsA++
            s.add(WaitAction(250))
        }

        override fun nextStepB(s: GrandpaScript) {
            stepsB++
            s.add(WaitAction(250))
        }

        override fun onFinish() {
            finishes++
        }
    }

    @Test
    fun pairStepsReplaceEachSidesThinkUntilASideEnds() {
        pair.start()
        assertEquals(listOf<GrandpaScript>(b), a.getPartners())
        assertEquals(listOf<GrandpaScript>(a), b.getPartners())
        // One second of ticks gives each side more than one step, and no thinks means the pair
        // steps stood in for doThink.
        repeat(4) { landscape.tick(250) }
        assertTrue(stepsA > 1 && stepsB > 1)
        assertEquals(0, a.thinks + b.thinks)
        // One side's finish ends the pair; the other side thinks on its own again.
        b.cancel()
        assertTrue(pair.isFinished)
        // No tick has run since the cancel, yet a has thought once, so the pair's end hands a back
        // to its own doThink at once.
        assertEquals(1, a.thinks)
        assertEquals(emptyList(), a.getPartners())
        val steps = stepsA
        repeat(4) { landscape.tick(250) }
        assertEquals(steps, stepsA)
        assertTrue(a.thinks > 1)
        // Finish runs once: the other side's end does not end the pair again.
        a.cancel()
        assertEquals(1, finishes)
    }
}
