package village.animal

import actions.AnimationAction
import actions.EndActionState
import actions.MoveAction
import actions.StopWalkAction
import character.ActorBase
import app.scene.GrandpaState
import geom.Vector2
import scenery.LandscapeView
import village.GrandpaScript

/** The horse. It takes grandpa for one clip at a time. */
class Horse(view: LandscapeView) : Animal(view, "horse") {
    var isBusy = false

    /** Null while busy; else grandpa's script: walk up to the horse, play with it, walk home. */
    fun createScript(withGrandpa: Boolean): GrandpaScript? {
        if (isBusy) return null
        return object : GrandpaState("grandpa_horse") {
            override fun onStart() {
                isBusy = true
                placeAtStart()
                add(MoveAction(Vector2(worldX - 60f, worldZ)))
                add(StopWalkAction())
                add(AnimationAction(if (withGrandpa) "horse/grandpa" else "horse/idle"))
            }

            override fun buildTimeline() {
                add(MoveAction(ActorBase.HOME_POINT))
                add(StopWalkAction())
                add(createDefaultAction())
                add(EndActionState())
            }

            override fun onDispose() {
                isBusy = false
            }
        }
    }
}
