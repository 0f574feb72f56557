package character

import actions.AnimationEventState
import rs.lib.mp.spine.SpineTrackEntry
import scenery.LandscapeView
import spine.SpineActor

/**
 * An actor that goes in and out through the door. Its behaviours are the home-in actions; a track
 * pair keeps a door clip in step with the actor's clip, the door running behind by the door delay.
 */
abstract class BehaviorHost(view: LandscapeView) : SpineActor(view) {
    val spine get() = spineObject
    var timeScale = 1f
    val trackPairs: MutableList<Pair<SpineTrackEntry, SpineTrackEntry>> = mutableListOf()
    private var doorDelay = 0f

    abstract fun enterHome()

    override fun tick(ms: Long) {
        super.tick(ms)
        val ended = trackPairs.filter { (first, _) -> first.isComplete || spine.state.getCurrent(0) !== first }
        trackPairs.removeAll(ended)
        for ((first, second) in trackPairs) {
            second.trackTime = (first.trackTime - doorDelay).coerceAtLeast(0f)
        }
    }

    /**
     * A home-in behaviour: run() plays it, and it is done when the actor's clip on track 0 ends;
     * the actor is then at home.
     */
    abstract class Behavior : AnimationEventState() {
        var isSceneAllowed = true
        var forcedAnimations: Pair<String, String>? = null

        val host: BehaviorHost get() = getScript().actor as BehaviorHost

        fun setDoorDelay(seconds: Float) {
            host.doorDelay = seconds
        }

        fun setInterruptible(b: Boolean) {
            isSceneAllowed = b
        }

        fun setAnimations(animations: Pair<String, String>) {
            forcedAnimations = animations
        }

        abstract fun run()

        override fun onStart() = run()

        override fun update(dt: Float) = advance(0, dt)

        override fun onFinish() = host.enterHome()
    }

    /** The base home-in: the forced clips, or "home_in" on track 0 and "open_home_in" on the door. */
    class DefaultBehavior : Behavior() {
        override fun run() {
            host.spine.setAnimation(0, forcedAnimations?.first ?: "home_in", false)
            host.lifePart.doorController.play(forcedAnimations?.second ?: "open_home_in", host.timeScale)
        }
    }
}
