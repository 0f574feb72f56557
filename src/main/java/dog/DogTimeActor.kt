package dog

import actions.WaitAction
import script.Continuation
import spine.SpineActor
import village.GrandpaScript
import village.SpineActorState

/** The dog waits the delay (0 = at once), then howls on a loop. */
class DogTimeActor(private val delayMs: Long) : SpineActorState() {
    override fun createBehavior(spineActor: SpineActor): Continuation = object : GrandpaScript("howl") {
        override fun build() {
            add(WaitAction(delayMs.toInt()))
            addCallback { spineActor.setAnimation(0, "idle/howls", true) }
        }
    }
}
