/*
 * Builds grandma's horse-care script: she is made visible, walks to a spot beside the horse, stops
 * walking, then the variant's care clip starts looping and that step finishes at once.
 */
package grandma

import actions.AnimationEventState
import actions.MoveAction
import actions.StopWalkAction
import geom.Vector2
import script.Continuation
import spine.SpineActor
import village.GrandpaScript
import village.SpineActorState

/** Grandma walks to the horse and cares for it, looping the care clip of the variant. */
class HorseActor(private val variant: Int) : SpineActorState() {
    override fun createBehavior(spineActor: SpineActor): Continuation = object : GrandpaScript("horse_care") {
        override fun build() {
            val horse = spineActor.lifePart.horse
            spineActor.isVisible = true
            // The spot is 50 to the horse's left in x and 1 more in z, so a horse at (300, 10)
            // gives (250, 11).
            add(MoveAction(Vector2(horse.worldX - 50f, horse.worldZ + 1f)))
            add(StopWalkAction())
            add(object : AnimationEventState() {
                override fun onStart() {
                    spineActor.setAnimation(0, "horse/care_$variant", true)
                    finish()
                }
            })
        }
    }
}
