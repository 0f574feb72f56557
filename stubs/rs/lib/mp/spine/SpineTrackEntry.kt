// Stand-in for the Spine runtime's track entry (rs.lib.mp.spine): one clip playing on one track,
// with its time, duration, alpha, time scale, listener and complete callbacks. The state advances it.
package rs.lib.mp.spine

class SpineTrackEntry internal constructor(
    val animationName: String,
    val loop: Boolean,
    duration: Float,
    internal val events: List<Pair<Float, String>>,
) {
    /** Seconds played; it keeps growing across the cycles of a looping clip. */
    @JvmField
    var trackTime = 0f

    /** The clip's length in s (0 for a clip the data does not hold). */
    @JvmField
    val trackDuration = duration

    @JvmField
    var alpha = 1f

    @JvmField
    var timeScale = 1f

    /** The blend time from the clip before, in s; stored only, as nothing is drawn. */
    @JvmField
    var mixDuration = 0f

    /** Played backwards: turning it on puts trackTime at the end, and updates count it down to 0. */
    var reverse = false
        set(value) {
            field = value
            trackTime = if (value) trackDuration else 0f
        }

    internal var stopped = false
    internal var started = false
    internal var completeFired = false
    internal var listener: ((SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)? = null
    internal val onComplete = mutableListOf<() -> Unit>()

    /** True once the clip has played to its end (at once for a 0-length clip). */
    val isComplete: Boolean
        get() = if (reverse) trackTime <= 0f else trackTime >= trackDuration

    fun getTrackTime(): Float = trackTime

    fun getTrackDuration(): Float = trackDuration

    fun setAlpha(value: Float) {
        alpha = value
    }

    fun setTimeScale(value: Float) {
        timeScale = value
    }

    /** Freezes the entry where it is: updates no longer advance it. */
    fun stop() {
        stopped = true
    }

    /** Called with (state, type code, entry, event name); codes: 4 complete, 5 event. */
    fun setListener(listener: (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit) {
        this.listener = listener
    }

    /** Runs once, when the entry next completes. */
    fun runOnComplete(callback: () -> Unit) {
        onComplete.add(callback)
    }

    /** Time played from the start of play: trackTime, or for a reversed entry the time from the end. */
    internal var progress: Float
        get() = if (reverse) trackDuration - trackTime else trackTime
        set(value) {
            trackTime = if (reverse) trackDuration - value else value
        }
}
