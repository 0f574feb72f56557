/*
 * Runs a two-cat fight as a three-state machine (IDLE, FIGHT, FINISH) that nextPhase advances,
 * while the two step methods alternate on tick parity. Each cat has a SpineActorState inner class
 * whose script walks the cat to its place. Once both cats are in the tagged scene, each script
 * cancels the other cat's started script, and the first cat's script also sits down and starts
 * this scene. During FIGHT the first cat plays one combined fight animation and the second cat is
 * hidden. FINISH stops the animation and puts the second cat back.
 */
package game.scene.grandpa

import actions.AnimationAction
import action.EndActionState
import actions.EndActionState as LeaveAction
import catstate.IdleState
import ground.GroundSpec
import actions.GoToAction
import motion.Pose
import rs.core.severe
import village.GrandpaScript
import script.PlaceTarget
import village.SpineActorState
import spine.SpineActor
import math.MathUtil
import village.Cat
import village.ScriptCat

class CatFight(
  cat1: Cat,
  cat2: Cat,
) : VillageActorScript(cat1, cat2) {
    val firstCat: Cat = cat1
    val secondCat: Cat = cat2

    /**
     * Both actors spawn on this ground type; the second actor uses MathUtil.flip of layer instead
     * of layer itself.
     */
    val location = GroundSpec.GroundType.ROAD
    val layer = 2

    /**
     * The cat scripts compare this tag against isInScene, sceneTag and the place id.
     */
    val tag = "cat_fight"

    /**
     * Base X for both actors: the second spawns 76 further along and reappears 250 further at
     * FINISH. With 0 it spawns at 76 and returns at 250. Inner actors read the value when they are
     * constructed.
     */
    var catOffsetX = 0f
    override fun doInit() {}

    override fun nextStepA(s: GrandpaScript) {
        require(s is ScriptCat)

        // The two cats take turns: this side runs on odd ticks, nextStepB on even ones
        if (tick % 2 == 0) return
        // Each side advances the tick only when it acts. From 0, nextStepB runs and sets 1, then
        // this side runs and sets 2.
        setTick(tick + 1)

        when (state) {
            FightState.IDLE -> return
            FightState.FIGHT -> {
                s.add(AnimationAction("scene/cats_fight/cats_fight"))
                // The second cat is hidden while the combined animation plays both cats.
                secondCat.visible = false
                return
            }
            FightState.FINISH -> {
                s.actor().stopAnimation()
                s.restoreState()
                // The second cat is placed 250 past the base offset and faces the first cat's
                // direction.
                secondCat.worldX = catOffsetX + 250f
                secondCat.direction = firstCat.direction
                secondCat.visible = true
            }
        }
    }

    override fun nextStepB(s: GrandpaScript) {
        require(s is ScriptCat) { severe("not ScriptCat, s=$s") }

        if (tick % 2 != 0) return
        setTick(tick + 1)

        when (state) {
            FightState.IDLE -> return
            FightState.FIGHT -> return
            FightState.FINISH -> {
                s.actor().stopAnimation()
                s.add(EndActionState())
                return
            }
        }
    }

    override fun nextPhase() {
        // FINISH is terminal, so further calls leave the state unchanged.
        state = when (state) {
            FightState.IDLE -> FightState.FIGHT
            FightState.FIGHT -> FightState.FINISH
            FightState.FINISH -> return
        }
    }

    /**
     * Both steps return at once until nextPhase has moved the state off IDLE.
     */
    private var state = FightState.IDLE
    enum class FightState { IDLE, FIGHT, FINISH }

    inner class FirstCatActor : SpineActorState(
        catOffsetX,
        location,
    ) {
        init {
            layer = this@CatFight.layer
            isCheckBounds = true
            isMouthOpening = true
        }

        override fun createScript(spineActor: SpineActor) = FirstCatScript()

        inner class FirstCatScript : ScriptCat() {
            override fun doPlan() {
                if (firstCat.isInScene(tag) && secondCat.isInScene(tag)) {
                    // The first cat idles instead of starting the scene when the second cat
                    // already reports this tag as its scene tag.
                    if (secondCat.sceneTag() == tag) {
                        switchState(IdleState())
                        return
                    }
                    val c = secondCat.script()
                    if (c != null && c.isStarted) c.cancel()
                    changePose(Pose.SIT)
                    val scene = this@CatFight
                    // Queued after the pose change, so the scene starts once the cat is sitting.
                    addCallback { startScene(scene) }
                    return
                }
                // Until both cats are in the scene, the cat walks to its place and then leaves the
                // action.
                runAction(GoToAction(PlaceTarget(place())))
                add(LeaveAction())
            }

            override fun doStart() {
                firstCat.leaveScene()
            }
        }
    }

    inner class SecondCatActor : SpineActorState(
        catOffsetX + 76f,
        location,
    ) {
        init {
            layer = MathUtil.flip(this@CatFight.layer)
            isCheckBounds = true
            isMouthOpening = true
        }

        override fun createScript(spineActor: SpineActor) = SecondCatScript()

        inner class SecondCatScript : ScriptCat() {
            override fun doPlan() {
                if (firstCat.isInScene(tag) && secondCat.isInScene(tag)) {
                    // The second cat does nothing further unless its place id matches the tag.
                    if (place().id() != tag) {
                        switchState(IdleState())
                        return
                    }
                    val c = firstCat.script()
                    if (c != null && c.isStarted) c.cancel()
                    return
                }
                // The second cat runs to its place, while the first cat walks.
                val goTo = GoToAction(PlaceTarget(place())).also {
                    it.setGait("run")
                }
                runAction(goTo)
                add(LeaveAction())
            }

            override fun doStart() {
                secondCat.leaveScene()
            }
        }
    }

    companion object
}
