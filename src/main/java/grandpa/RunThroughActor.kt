package grandpa

import actions.EndActionState
import actions.MoveAction
import geom.Vector2
import script.Continuation
import spine.SpineActor
import village.GrandpaScript
import village.SpineActorState

/** Grandpa runs through the view: from just past one edge to just past the other, then ends. */
class RunThroughActor : SpineActorState() {
    override fun createBehavior(spineActor: SpineActor): Continuation = object : GrandpaScript("run_through") {
        override fun build() {
            val d = if (spineActor.direction == 1) 2 else 1
            spineActor.worldX = spineActor.getOffViewportWorldX(3 - d)
            spineActor.isVisible = true
            spineActor.getMotion().setGait(SpineActor.RUN)
            add(MoveAction(Vector2(spineActor.getOffViewportWorldX(d), spineActor.worldZ)))
            add(EndActionState().apply { setRemoveActor(false) })
        }
    }
}
