package character

import rs.core.Ticker
import rs.lib.mp.gl.actor.Actor

/** Where the actor looks: a target, or around at random; a timed look locks the target. */
class InteractionController {
    enum class Target { TARGET, RANDOM }

    private var lookTarget: Actor? = null
    private var lockedUntil = 0L

    fun setLookTarget(kind: Target, target: Actor? = null) {
        lookTarget = if (kind == Target.TARGET) target else null
    }

    fun setLookTargetFor(kind: Target, target: Actor, ms: Long) {
        setLookTarget(kind, target)
        lockedUntil = Ticker.time + ms
    }

    fun getLookTarget(): Actor? = lookTarget

    fun isLookLocked(): Boolean = Ticker.time < lockedUntil
}
