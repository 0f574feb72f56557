/*
 * Runs a scripted walk: onLoad prepares the scene with no inertia and water logging, and onStart
 * places him at node 34 at walk speed 10 and queues a LoopAction. buildTimeline sends him to node
 * 45 and then node 11. Each move is followed by a FlagAction and a turn sequence from 0 to 90 and
 * back, with a DelayAction(2) between the outward and return turns.
 */
package app.scene

import actions.DelayAction
import actions.FlagAction
import actions.MoveAction
import spine.SpineActor
import script.SceneSetup

class WalkAroundHouseScene : GrandpaState("grandpa_walk_around_house") {

    override fun onLoad() {
        super.onLoad()
        prepareScene()
        grandpa.setInertia(SpineActor.Inertia.NO_INERTIA)
        enableWaterLogging(true)
    }

    override fun buildTimeline() {
        val type = MoveAction.Type.MOVE

        addAction(MoveAction(45, type))
        val flag = FlagAction()
        flag.setFlag(true)
        addAction(flag)
        addAction(SceneSetup.WalkTurnAction("walk/0_to_from_45", "all"))
        // Of each turn set, only the turn into 90 passes true as the third argument.
        addAction(SceneSetup.WalkTurnAction("walk/from_45_to_from_90", "all", true))
        addAction(DelayAction(2))
        addAction(SceneSetup.WalkTurnAction("walk/from_90_to_from_45", "all"))
        addAction(SceneSetup.WalkTurnAction("walk/from_45_to_0", "all"))
        addAction(MoveAction(11, type))
        val flag2 = FlagAction()
        flag2.setFlag(true)
        addAction(flag2)
        addAction(SceneSetup.WalkTurnAction("walk/0_to_45", "all"))
        addAction(SceneSetup.WalkTurnAction("walk/45_to_90", "all", true))
        addAction(DelayAction(2))
        addAction(SceneSetup.WalkTurnAction("walk/90_to_45", "all"))
        addAction(SceneSetup.WalkTurnAction("walk/45_to_0", "all"))
    }

    override fun onStart() {
        getArmature().setWalkSpeed(10f)
        placeAt(34)

        addAction(SceneSetup.LoopAction(1))
    }
}
