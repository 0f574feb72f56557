package grandpa

import actions.EndActionState
import actions.MoveAction
import geom.Vector2
import script.Continuation
import spine.SpineActor
import village.GrandpaScript
import village.SpineActorState

/**
 * Grandpa runs through the view: from just past one edge to just past the other, then ends. Only
 * the first start puts him at the edge; after the jump he runs on from where he is.
 */
class RunThroughActor : SpineActorState() {
    /** The direction he runs in, 1 or 2; 0 until the first start. */
    private var way = 0

    override fun createBehavior(spineActor: SpineActor): Continuation = object : GrandpaScript("run_through") {
        override fun build() {
            if (way == 0) {
                way = if (spineActor.direction == 1) 2 else 1
                spineActor.worldX = spineActor.getOffViewportWorldX(3 - way)
            }
            spineActor.isVisible = true
            spineActor.getMotion().setGait(SpineActor.RUN)
            add(MoveAction(Vector2(spineActor.getOffViewportWorldX(way), spineActor.worldZ)))
            add(EndActionState().apply { setRemoveActor(false) })
        }
    }
}
