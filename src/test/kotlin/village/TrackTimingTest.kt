package village

import actions.AnimationAction
import actions.AnimationEventState
import anim.AnimationRequest
import scenery.LandscapeView
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class TrackTimingTest {
    private val landscape = VillageLandscape().also { LandscapeView(it) }
    private val dog = landscape.lifePart.dog
    private val state = dog.spineObject.state

    init {
        // A clip lasts until its latest event: frame 15 is 0.5 s.
        dog.spineObject.stateData.addEvent("test/clip", 15, "hit")
    }

    private fun run(vararg actions: AnimationEventState) =
        dog.runScript(object : GrandpaScript("test") {
            override fun build() = actions.forEach { add(it) }
        })

    @Test
    fun animationActionFinishesWhenItsTrackEntryCompletes() {
        val events = mutableListOf<String>()
        var reachedAt = -1f
        val action = AnimationAction("test/clip").apply { setOnEvent { events += it } }
        run(action, GrandpaScript.Callback { reachedAt = state.getCurrent(0)!!.trackTime })
        landscape.tick(250)
        landscape.tick(250)
        assertFalse(action.isFinished)
        landscape.tick(250)
        assertTrue(action.isFinished)
        assertEquals(0.5f, reachedAt)
        assertEquals(listOf("hit"), events)
    }

    @Test
    fun reversedRequestPlaysBackwardsAndPlayUntilRunsOnDoneOnce() {
        var done = 0
        val getUp = object : AnimationEventState() {
            override fun onStart() {
                getScript().getTrackState().play(0, AnimationRequest("test/clip", reverse = true))
            }

            override fun update(dt: Float) = playUntil(0, dt) { done++ }
        }
        run(getUp)
        landscape.tick(250)
        val entry = state.getCurrent(0)!!
        assertEquals(0.5f, entry.trackTime)
        landscape.tick(250)
        assertEquals(0.25f, entry.trackTime)
        assertFalse(getUp.isFinished)
        landscape.tick(250)
        assertTrue(getUp.isFinished)
        landscape.tick(250)
        assertEquals(1, done)
    }
}
