package village

import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

object SpineTracks {
    /** Plays the clip; null when the skeleton is not loaded. Queued plays after the current clip. */
    fun play(spine: SpineObject, track: Int, name: String, queued: Boolean = false, loop: Boolean = false): SpineTrackEntry? =
        if (!spine.isLoaded) null else spine.setAnimation(track, name, loop, queued)
}
