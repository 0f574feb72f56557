package catstate

import actions.WaitAction
import village.ScriptCat

/** The cat stays where it is. */
class IdleState : ScriptCat() {
    override fun doPlan() = add(WaitAction(1000))
}
