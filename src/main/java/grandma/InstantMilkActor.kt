package grandma

import actions.AnimationAction
import actions.EndActionState
import geom.Vector2
import script.Continuation
import spine.SpineActor
import village.GrandpaScript
import village.SpineActorState

/** Grandma is put beside the cow at once, milks it once, and the state pops. */
class InstantMilkActor : SpineActorState() {
    override fun createBehavior(spineActor: SpineActor): Continuation = object : GrandpaScript("instant_milk") {
        override fun build() {
            val cow = spineActor.lifePart.cow
            spineActor.setWorldPositionXZ(Vector2(cow.worldX - 40f, cow.worldZ + 1f))
            spineActor.isVisible = true
            add(AnimationAction("milk/milk"))
            add(EndActionState().apply { setRemoveActor(false) })
        }
    }
}
