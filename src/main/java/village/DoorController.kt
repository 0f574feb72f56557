package village

import rs.lib.mp.spine.SpineTrackEntry
import spine.SpineActor

/** Plays the house door's clips. */
class DoorController {
    var doorActor: SpineActor? = null

    fun hasAnimation(name: String): Boolean = doorActor?.spineObject?.state?.hasAnimation(name) ?: false

    /** Plays the clip once on track 0 at the time scale. */
    fun play(name: String, timeScale: Float): SpineTrackEntry? {
        val entry = doorActor?.setAnimation(0, name, false) ?: return null
        entry.setTimeScale(timeScale)
        return entry
    }

    /** Queues the clip after the current one, so "idle" follows the opening. */
    fun setAnimation(name: String, timeScale: Float, loop: Boolean) {
        val spine = doorActor?.spineObject ?: return
        spine.setAnimation(0, name, loop, spine.state.getCurrent(0) != null).setTimeScale(timeScale)
    }
}
