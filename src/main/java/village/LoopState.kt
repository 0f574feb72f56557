package village

import actions.AnimationAction
import actions.EndActionState
import script.Continuation
import spine.SpineActor

/** A state whose script plays one clip: looping until the state is replaced, or once and ends. */
open class LoopState(private val anim: String, private val loop: Boolean = true) : SpineActorState() {
    override fun createBehavior(spineActor: SpineActor): Continuation = object : GrandpaScript(anim) {
        override fun build() {
            if (loop) {
                spineActor.setAnimation(0, anim, true)
            } else {
                add(AnimationAction(anim))
                add(EndActionState().apply { setRemoveActor(false) })
            }
        }
    }
}
