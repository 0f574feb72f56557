package village

/** The host's region; WEST is the Americas, which get their own skin set. */
class Region(val side: Side) {
    enum class Side { WEST, EAST }
}
