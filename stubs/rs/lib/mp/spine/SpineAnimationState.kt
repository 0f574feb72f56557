// Stand-in for the Spine runtime's animation state (rs.lib.mp.spine): the current entry and the
// queued entries of each track, advanced in time with event (5) and complete (4) callbacks.
package rs.lib.mp.spine

import rs.core.log
import kotlin.math.floor

class SpineAnimationState internal constructor(
    private val data: SpineAnimationStateData,
    private val owner: SpineObject,
) {
    private val tracks = HashMap<Int, SpineTrackEntry>()
    private val queues = HashMap<Int, ArrayDeque<SpineTrackEntry>>()

    /** True only for clips the data holds. */
    fun hasAnimation(name: String): Boolean = data.hasAnimation(name)

    fun getCurrent(track: Int): SpineTrackEntry? = tracks[track]

    /** Replaces the track's current entry and drops its queued ones. */
    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        val entry = createEntry(track, name, loop)
        queues[track]?.clear()
        tracks[track] = entry
        return entry
    }

    /** Queues the entry behind the track's current one; with none it becomes current at once. */
    fun addAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        val entry = createEntry(track, name, loop)
        if (tracks[track] == null) {
            tracks[track] = entry
        } else {
            queues.getOrPut(track) { ArrayDeque() }.addLast(entry)
        }
        return entry
    }

    /** Advances the current entry of the given track, or of every track when track is null. */
    fun update(dt: Float, track: Int? = null) {
        val indices = if (track != null) listOf(track) else tracks.keys.sorted()
        for (index in indices) {
            val entry = tracks[index] ?: continue
            advance(index, entry, dt)
        }
    }

    fun clearTracks() {
        tracks.clear()
        queues.clear()
    }

    fun clearTrack(track: Int) {
        tracks.remove(track)
        queues.remove(track)
    }

    private fun createEntry(track: Int, name: String, loop: Boolean): SpineTrackEntry {
        log("clip ${owner.traceName()} track=$track $name loop=$loop")
        return SpineTrackEntry(name, loop, data.duration(name), data.events(name))
    }

    /**
     * Moves the entry on by dt times its time scale. Events whose time is passed get code 5 (each
     * cycle for a looping clip); reaching the end gets code 4 and the complete callbacks, and then
     * the first queued entry becomes current. A non-looping entry without a follower stays current.
     * Stops early when a callback has put another entry on the track.
     */
    private fun advance(track: Int, entry: SpineTrackEntry, dt: Float) {
        if (entry.stopped) return
        val d = entry.trackDuration
        val p0 = entry.progress
        val p1 = p0 + dt * entry.timeScale
        val first = !entry.started
        entry.started = true
        entry.progress = p1
        if (d <= 0f) {
            // A 0-length clip completes on its first update; a looping one on every update.
            if (entry.loop || !entry.completeFired) {
                complete(track, entry)
                if (tracks[track] === entry) startNext(track)
            }
            return
        }
        val events = entry.events
            .map { (time, name) -> (if (entry.reverse) d - time else time) to name }
            .sortedBy { it.first }
        var cycle = if (entry.loop) floor(p0 / d) else 0f
        while (true) {
            val base = cycle * d
            if (base > p1) return
            for ((time, name) in events) {
                val t = base + time
                if ((t > p0 || (first && t == p0)) && t <= p1) {
                    entry.listener?.invoke(this, EVENT, entry, name)
                    if (tracks[track] !== entry) return
                }
            }
            val end = base + d
            val reached = if (entry.loop) end > p0 && end <= p1 else !entry.completeFired && p1 >= d
            if (!reached) return
            complete(track, entry)
            if (tracks[track] !== entry) return
            if (startNext(track) || !entry.loop) return
            cycle += 1f
        }
    }

    private fun complete(track: Int, entry: SpineTrackEntry) {
        entry.completeFired = true
        entry.listener?.invoke(this, COMPLETE, entry, "")
        val callbacks = entry.onComplete.toList()
        entry.onComplete.clear()
        for (callback in callbacks) callback()
    }

    /** Makes the first queued entry current; false when none is queued. */
    private fun startNext(track: Int): Boolean {
        val next = queues[track]?.removeFirstOrNull() ?: return false
        tracks[track] = next
        return true
    }

    companion object {
        // Spine listener type codes: 0 start, 1 interrupt, 2 end, 3 dispose, 4 complete, 5 event.
        // The stand-in reports complete and event.
        const val COMPLETE = 4
        const val EVENT = 5
    }
}
