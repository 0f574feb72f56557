// Stand-in for the Spine runtime's skeleton (rs.lib.mp.spine): stores the skin and the attachment
// choices; no art ships, so it has no bones or points of its own.
package rs.lib.mp.spine

import geom.Vector2
import rs.core.log
import rs.lib.mp.gl.actor.Actor

class SpineSkeleton internal constructor(private val owner: SpineObject) {
    private var skin: String? = null

    // Slot name to the attachment set on it ("" hides the slot).
    internal val attachments = HashMap<String, String>()

    fun setSkin(name: String) {
        skin = name
        log("skin ${owner.traceName()} $name")
    }

    /** Drops the attachment choices, so each slot shows its setup attachment again. */
    fun setToSetupPose() {
        attachments.clear()
    }

    /**
     * No art ships, so every point is missing and gives the owner's position: the world x and y
     * of the actor holding the skeleton, else the object's own x and y.
     */
    fun getPointPosition(name: String): Vector2 {
        val actor = owner.parent as? Actor
        return if (actor != null) Vector2(actor.worldX, actor.worldY) else Vector2(owner.x, owner.y)
    }
}
