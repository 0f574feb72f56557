/*
 * Gives a spine actor an "exit" script whose build adds one end action state, finishing the
 * behavior at once.
 */
package village

import action.EndActionState
import script.Continuation
import spine.SpineActor

open class ExitScene : SpineActorState() {
    override fun createBehavior(spineActor: SpineActor): Continuation {
        return ExitSequence()
    }

    class ExitSequence : GrandpaScript("exit") {
        override fun build() {
            addState(EndActionState())
        }
    }
}
