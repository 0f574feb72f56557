/*
 * Gives a spine actor a "goHouse" script on layer 2 with priority 1; its build queues a first
 * action, then a walk made by the actor, then an end action, in that order.
 */
package village

import action.EndActionState
import actions.FirstActionState
import spine.SpineActor

class GoHouseScene : SpineActorState() {
    init {
        layer = 2
        priority = 1
    }

    override fun createBehavior(spineActor: SpineActor): GrandpaScript {
        return GoHouseSequence()
    }


    class GoHouseSequence : GrandpaScript("goHouse") {
        override fun build() {
            addState(FirstActionState())
            addState(spineActor.makeWalk())
            addState(EndActionState())
        }
    }
}
