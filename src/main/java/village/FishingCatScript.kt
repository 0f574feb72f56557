package village

import actions.EndActionState
import actions.MoveAction
import actions.StopWalkAction
import actions.WaitAction
import app.scene.FishingScene
import events.EventHub
import game.scene.grandpa.FishingCatBusted
import geom.Vector2
import visitors.VisitorScript

/**
 * The cat visits the fishing grandpa: it walks up near his spot and waits; while he sleeps it asks
 * him, and on his answer 1 it starts the busted scene. After the scene, when the fishing ends, or
 * when he does not answer, it leaves.
 */
class FishingCatScript : ScriptCat(), VisitorScript, EventHub.Listener {
    private var arrived = false
    private var busted = false
    private var answer: EventHub.Event? = null

    override fun doPlan() {
        val hub = actor.lifePart.eventHub
        if (!arrived) {
            arrived = true
            add(MoveAction(pointPosition(FISHING_SPOT).add(Vector2(-60f, 1f))))
            add(StopWalkAction())
            return
        }
        if (busted || !hub.contains("fishing")) {
            add(EndActionState())
            return
        }
        if (!hub.contains("fishing_sleep")) {
            add(WaitAction(500))
            return
        }
        hub.subscribe("interaction_response", this)
        hub.post(EventHub.Event("interaction_request", this))
        hub.unsubscribe(this)
        val sender = answer?.sender
        if (answer?.value == 1 && sender is FishingScene) {
            busted = true
            startScene(FishingCatBusted(this, sender))
        } else {
            add(EndActionState())
        }
    }

    /** Only the fisher's answer counts; grandma on her bench answers requests too. */
    override fun onEvent(event: EventHub.Event) {
        if (event.sender is FishingScene) answer = event
    }

    companion object {
        private const val FISHING_SPOT = 18
    }
}
