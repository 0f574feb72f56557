/*
 * Starts Spine clips on the script's actor, with every playing method funnelling into
 * createTrackEntry. That method plays the clip and copies the request's reverse flag. Only when
 * the script is a GrandpaState scene does it also set the mix time from the clip that held the
 * track before, and any speed the scene gives.
 */
package village

import anim.AnimationRequest
import app.scene.GrandpaState
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays clips on the tracks of a script's actor. A scene gives the mix from the clip before and
 * the time scale of each clip.
 */
open class TrackController(private val script: GrandpaScript) {
    val entries: List<SpineTrackEntry?> get() = script.actor.trackEntries().asList()

    open fun createTrackEntry(track: Int, req: AnimationRequest): SpineTrackEntry? {
        val spine = script.actor.spineObject
        // Read before the new clip is set, so the mix is from the old clip; an empty track gives
        // an empty name.
        val before = spine.state.getCurrent(track)?.animationName ?: ""
        val entry = SpineTracks.play(spine, track, req.getAnimationName(), req.queued, req.loop) ?: return null
        entry.reverse = req.reverse
        val scene = script as? GrandpaState ?: return entry
        entry.mixDuration = scene.getTransitionTime(before, req.getAnimationName())
        val speed = scene.getSpeedFor(track, req.getAnimationName())
        // NaN means the scene sets no speed for this clip, so the entry keeps its default scale.
        if (!speed.isNaN()) entry.setTimeScale(speed)
        return entry
    }

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? =
        createTrackEntry(track, AnimationRequest(name, loop))

    fun play(track: Int, name: String, loop: Boolean) = setAnimation(track, name, loop)
    fun playAnim(track: Int, name: String, loop: Boolean) = setAnimation(track, name, loop)
    fun play(track: Int, req: AnimationRequest) = createTrackEntry(track, req)
    fun playRequest(track: Int, req: AnimationRequest) = createTrackEntry(track, req)

    fun addAnimation(track: Int, name: String, loop: Boolean, queued: Boolean): SpineTrackEntry? =
        createTrackEntry(track, AnimationRequest(name, loop, queued))
}
