package village

import actions.EndActionState
import actions.MoveAction
import actions.StopWalkAction
import game.scene.grandpa.CatPetting
import geom.Vector2

/**
 * The cat's side of grandma's petting: it walks to her on the bench, starts the petting scene if
 * her bench script still runs in no pair scene, and leaves once it is over.
 */
class PettingScript(private val bench: GrandpaScript) : ScriptCat() {
    private var attached = false
    private var started = false

    fun attachCat() {
        if (attached) return
        attached = true
        actor.screenX += catOffset.values[0] * actor.screenScale
    }

    fun detachCat() {
        attached = false
    }

    fun isCatAttached(): Boolean = attached

    override fun doPlan() {
        if (started) {
            add(EndActionState())
            return
        }
        started = true
        add(MoveAction(bench.actor.worldPositionXZ.add(Vector2(catOffset.values[0], 1f))))
        add(StopWalkAction())
        addCallback { if (bench.isRunning && bench.getPartners().isEmpty()) startScene(CatPetting(this, bench)) }
    }

    companion object {
        /** How far the cat sits from grandma's seat, on her lap. */
        val catOffset = Vector2(40f, 0f)
    }
}
