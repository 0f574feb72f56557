/*
 * Plays the fisherman catching the cat. The cat plays a busted animation, turns and stands, runs
 * 200 units back along X, then walks to a cat spot and sits. The fisher side drops its queued
 * actions, plays season-specific wake and busted animations, then clears the fishing_sleep event
 * and the interacted flag. Both sides end with EndActionState.
 */
package game.scene.grandpa

import action.ClearTracksAction
import action.EndActionState
import actions.GaitAction
import actions.MoveAction as WalkToAction
import geom.Vector2
import app.scene.FishingScene
import motion.Pose
import village.GrandpaScript
import math.MathUtil
import village.Cat
import village.CatSpotLocator
import village.FishingCatScript
import village.ScriptCat
import actions.SetPoseAction

class FishingCatBusted(a: GrandpaScript, b: GrandpaScript) : ActorPair(a, b, ActorPair.StartMode.BOTH) {
    override fun nextStepA(s: GrandpaScript) {
        require(s is FishingCatScript)

        val catActor = s.actor() as Cat

        s.add(ClearTracksAction())

        s.addAnimation("grandpa/fisher/fishing_busted")

        s.addCallback {
            // Done inside a callback so the turn and the stand happen after the busted animation,
            // not when they are queued.
            s.direction = MathUtil.flip(s.direction)
            catActor.setPose(Pose.STAND)
        }

        s.add(GaitAction("run"))
        // The target is taken when the move is queued, with Z unchanged, so worldX 500 gives a
        // target X of 300.
        s.add(WalkToAction(Vector2(s.actor().worldX - 200f, s.actor().worldZ)).apply {
            isFast = true
        })

        s.add(GaitAction("walk"))
        // The spot is located when the move is queued, and isPrecise is set for the final
        // approach.
        s.add(WalkToAction(CatSpotLocator(s as ScriptCat).locate(s)).apply {
            isPrecise = true
        })

        s.add(SetPoseAction(Pose.SIT))
        s.add(EndActionState())
    }

    override fun nextStepB(s: GrandpaScript) {
        check(s is FishingScene)

        // A season id of winter selects the winter_fishing animation paths.
        val isWinter = s.getContext().season.id == "winter"

        // Drops whatever the fisher had queued so the busted animations play next.
        s.queue().clear()

        s.add(ClearTracksAction())

        s.playAnimation(if (isWinter) "winter_fishing/sleep/finish" else "fishing_sleep_end")
        s.playAnimation(if (isWinter) "winter_fishing/sleep/fishing_cat_busted" else "fishing_cat_busted")

        s.addCallback {
            s.getEvents().remove("fishing_sleep")
            s.interacted = false
        }

        s.queue().push(EndActionState())
    }
}
