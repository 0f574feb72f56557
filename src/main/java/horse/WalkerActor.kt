package horse

import actions.MoveAction
import script.Continuation
import spine.SpineActor
import village.GrandpaScript
import village.SpineActorState

/** The horse walks to the point, then idles on a loop. */
class WalkerActor(private val point: Int) : SpineActorState() {
    override fun createBehavior(spineActor: SpineActor): Continuation = object : GrandpaScript("far_walk") {
        override fun build() {
            spineActor.getMotion().setGait(SpineActor.WALK)
            add(MoveAction(point))
            addCallback { spineActor.setAnimation(0, "idle", true) }
        }
    }
}
