package parts

import rs.lib.mp.gl.actor.Actor

/** A hill named id, standing heightMeters above the ground line; flipped hills are mirrored. */
open class HillActor(id: String, heightMeters: Float) : Actor() {
    var flipped = false
        set(value) {
            field = value
            flipX = value
        }

    init {
        name = id
        setBaseHeight(heightMeters)
    }

    /** Up is negative y, so a base of m metres sets worldY to −m. */
    fun setBaseHeight(m: Float) {
        worldY = -m
    }
}
