// Stand-in for the host engine's sound player (sound): makes handles, marks them playing, prints a
// trace line for each play and starts delayed sounds when its ticked time reaches them. No audio
// is output.
package sound

import rs.core.log

class SoundPlayer {
    // Time in ms that tick has advanced.
    private var time = 0L

    // Sounds waiting to start: (start time in ms, name).
    private val delayed = mutableListOf<Pair<Long, String>>()

    /** No audio is output, so the volume is not kept. */
    fun play(name: String, loop: Boolean = false, volume: Float = 1f): SoundHandle {
        val handle = SoundHandle(name, loop)
        play(handle)
        return handle
    }

    fun play(h: SoundHandle) {
        h.playing = true
        log(if (h.loop) "sound ${h.name} loop=true" else "sound ${h.name}")
    }

    /** A handle that is not playing yet. */
    fun load(name: String): SoundHandle = SoundHandle(name, false)

    /** Plays the sound once tick has advanced ms from now. */
    fun playDelayed(ms: Long, name: String) {
        delayed.add(time + ms to name)
    }

    fun playLater(ms: Long, name: String) = playDelayed(ms, name)

    fun playSound(name: String): SoundHandle = play(name)

    /** No audio is output, so there is no playback state to refresh. */
    fun updateSound(h: SoundHandle) {
    }

    /** No audio is output, so there is no panning to set. */
    fun applySpatial(h: SoundHandle) {
    }

    /** Advances the player's time and starts the delayed sounds whose time has come, in order. */
    fun tick(ms: Long) {
        time += ms
        val due = delayed.filter { it.first <= time }.sortedBy { it.first }
        delayed.removeAll(due)
        for ((_, name) in due) {
            play(name)
        }
    }
}
