package village

import actions.EndActionState
import actions.MoveAction
import actions.StopWalkAction
import geom.Vector2
import ground.GroundSpec.GroundType
import script.Continuation
import spine.SpineActor

/**
 * A walk to x on a ground lane: the actor walks (or runs) there at depth y, facing the direction
 * at the end when it stops there.
 */
open class ActionOptions(private val x: Float, ground: GroundType) : SpineActorState(0f, ground) {
    private var y = 0f
    private var stopAtEnd = false

    fun setStopAtEnd(b: Boolean) {
        stopAtEnd = b
    }

    fun setY(f: Float) {
        y = f
    }

    /** Puts the actor at the end of the walk at once. */
    fun applyTo(actor: SpineActor) {
        actor.setWorldPositionXZ(Vector2(x, y))
        if (direction != 0) actor.direction = direction
    }

    override fun createBehavior(spineActor: SpineActor): Continuation = object : GrandpaScript("walk") {
        override fun build() {
            applyGait(spineActor)
            add(MoveAction(Vector2(x, y)))
            if (stopAtEnd) add(StopWalkAction())
            add(object : actions.AnimationEventState() {
                override fun onStart() {
                    if (direction != 0) spineActor.direction = direction
                    finish()
                }
            })
            add(EndActionState().apply { setRemoveActor(false) })
        }
    }
}
