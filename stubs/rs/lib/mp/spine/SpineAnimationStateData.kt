// Stand-in for the Spine runtime's animation state data (rs.lib.mp.spine): no art ships, so the
// data holds only the clips that addEvent registers, each with its events at frame / 30 s.
package rs.lib.mp.spine

class SpineAnimationStateData {
    // Clip name to its events (time in s, event name), kept sorted by time.
    private val clips = HashMap<String, MutableList<Pair<Float, String>>>()

    /** Registers anim with event at frame / 30 s (the skeletons run at 30 fps). */
    fun addEvent(anim: String, frame: Int, event: String) {
        val events = clips.getOrPut(anim) { mutableListOf() }
        events.add(frame / FPS to event)
        events.sortBy { it.first }
    }

    fun hasAnimation(name: String): Boolean = name in clips

    /** The time of the clip's latest event, else 0 (also for an unknown clip). */
    fun duration(name: String): Float = clips[name]?.lastOrNull()?.first ?: 0f

    fun events(name: String): List<Pair<Float, String>> = clips[name] ?: emptyList()

    companion object {
        const val FPS = 30f
    }
}
