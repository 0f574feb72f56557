/*
 * Base for a grandpa-and-dog village activity, with placement built from a zone and a side.
 * prepare() takes the zone from the dog's ground and picks level 1 or 2 at random; activityPoint
 * maps that pair to a world point index. Action moves grandpa to that point, and its GoScript
 * either brings the dog in and starts the scene or sends grandpa home. SleepingFactory gives the
 * dog a SitScript that waits while both are free for this activity. Action and WalkAction read
 * zone and level when they are constructed, so prepare() belongs before they are created.
 */
package game.scene.grandpa

import actions.AnimationAction
import actions.ClearTracksAction
import actions.EndActionState
import actions.ResetAction
import actions.WaitAction
import actions.GaitAction
import actions.FlagAction
import app.scene.Grandpa
import app.scene.GrandpaState
import motion.Pose as DogPose
import dog.DogScript
import ground.GroundSpec
import kotlin.random.Random
import math.MathUtil
import pet.DogMetrics
import actions.SetPoseAction
import script.Continuation
import spine.SpineActor
import village.ActionOptions
import village.GoHouseScene
import village.GrandpaScript
import village.SpineActorState
import actions.ActionWrapper

abstract class VillageActivity(val activityId: String, val grandpa: Grandpa, val dog: DogMetrics) : VillageActorScript(grandpa, dog) {
    /**
     * Horizontal distance that WalkAction keeps from the anchor point.
     */
    var scale = 0f
    var zone = GroundSpec.GroundType.ROAD
    protected var isBusy = false
    var interval = 0L
    var goal = 0

    /** The number of rounds the activity plays. */
    var duration = 0
        private set

    fun setDuration(n: Int) {
        duration = n
    }

    /** The dog's ground is the activity's zone; the side (level) is 1 or 2 at random. */
    fun prepare() {
        zone = dog.groundType
        // level selects the side used by activityPoint and the facing used by Action and
        // WalkAction.
        level = if (Random.nextBoolean()) 1 else 2
    }

    protected fun startWalking(s: DogScript) {
        // Only when bit 0 of the flags is clear does it queue the delay, stand pose, walk gait and
        // walk to the WalkAction target; otherwise nothing is queued.
        if ((s.flags() and 1u) == 0u) {
            s.delay(1000L)
            s.setPose(DogPose.STAND)
            s.addAction(GaitAction("walk"))
            s.addScript(ActionWrapper(WalkAction()))
        }
    }

    protected fun startWhistle(s: GrandpaScript) {
        // FlagAction(false) is queued on every call, but the whistle only when bit 0 is clear.
        s.addAction(FlagAction(false))
        if ((s.flags() and 1u) == 0u) {
            s.addAction(WhistleAction("dog/whistle"))
        }
    }

    inner class WhistleAction(animName: String) : AnimationAction(animName) {
        init {
            // The whistle sound plays on the animation's "snd" event at volume 1.5.
            setOnEvent { name ->
                if (name == "snd")
                    getScript().getSoundPlayer().play("village/whistle_double.ogg", volume = 1.5f)
            }
        }
    }

    protected fun setupScript(s: GrandpaScript) {
        s.addAction(ClearTracksAction())
        // Only the actor named "grandpa" gets the extra FlagAction.
        if (s.getActor().name == "grandpa") s.addAction(FlagAction(false))
        // resetPose is called directly, unlike the queued actions around it.
        s.getSpineActor().resetPose()
        s.addAction(ResetAction())
    }

    /**
     * Target x is anchorX plus directionSign(level) times scale, e.g. anchor 100, sign -1, scale
     * 40 gives 60; y sits one unit below the zone's Y.
     */
    inner class WalkAction() : ActionOptions(worldInfo.getPoint(activityPoint).getPosition().toArray()[0] + MathUtil.directionSign(level)*scale, zone) {
        init {
            setDirection(MathUtil.flipDirection(level))
            setRunning(true)
            setStopAtEnd(true)
            setY(zoneInfo.getY()-1)
        }
    }

    var level = 1
    val zoneInfo: GroundSpec get() = villageHelper.getSpec(zone)
    /**
     * Returns the zone spec's Y, the same value as zoneInfo.getY().
     */
    val zoneWidth: Float get() = villageHelper.getSpec(zone).getY()
    val anchorX: Float get() = worldInfo.getPoint(activityPoint).getPosition().toArray()[0]
    /**
     * Recomputed on each read: TREE gives 8 on level 2 and 49 on level 1, and zones other than
     * ROAD, TREE and BACKYARD give 0.
     */
    protected val activityPoint: Int get() {
        val secondSide = level == 2
        return when (zone) {
            GroundSpec.GroundType.ROAD -> if (secondSide) 23 else 1
            GroundSpec.GroundType.TREE -> if (secondSide) 8 else 49
            GroundSpec.GroundType.BACKYARD -> if (secondSide) 11 else 30
            else -> 0
        }
    }

    inner class SleepingFactory(): SpineActorState() {
        override fun createBehavior(spineActor: SpineActor): Continuation {
            return SitScript()
        }

        inner class SitScript: DogScript() {
            override fun doThink() {
                when {
                    (grandpa.isAvailableFor(activityId) && getDog().isAvailableFor(activityId)) -> {
                        if(grandpa.getActivityId() == activityId) {
                            return
                        }
                        setAction(WaitAction())
                    }
                    else -> finish()
                }
            }

            override fun doFinish() {
                // Stops whatever action the dog still runs when the script ends.
                getDog().stopAction()
            }

            override fun doStart() {
                // With bit 0 set, the sit pose and walk target are applied at once and the dog
                // released; otherwise the sit is queued and release waits until it is done.
                if ((flags() and 1u) != 0u) {
                    getDog().setPoseNow(DogPose.SIT)
                    WalkAction().applyTo(getDog())
                    getDog().release()
                } else {
                    addAction(SetPoseAction(DogPose.SIT))
                    whenDone { getDog().release() }
                }
            }
        }
    }

    inner class Action(): SpineActorState() {
        init {
            setPointIndex(activityPoint)
            // Offset is zone Y minus the point's y, e.g. zone Y 300 and point y 280 give 20, so
            // grandpa ends on the zone line.
            setOffsetY(zoneInfo.getY() - worldInfo.getPoint(getPointIndex()).getPosition().toArray()[1])
            setDirection(level)
            setRunning(true)
        }
        override fun createBehavior(spineActor: SpineActor): GoScript {
            return GoScript()
        }

        inner class GoScript: GrandpaState("go") {
            override fun doThink() {
                when {
                    (getGrandpa().isAvailableFor(activityId) && dog.isAvailableFor(activityId)) -> {
                        // If the dog is already on this activity, grandpa only scratches his head;
                        // otherwise the dog's go-in script runs as a sub-script before the scene
                        // starts.
                        if(dog.getActivityId() == activityId) {
                            playAnimation("mini_scene/scratch_head")
                            return
                        }
                        val dogGoIn = dog.createGoInScript()
                        addScript(Continuation.Sub(dogGoIn))
                        whenDone {
                            startScene(this@VillageActivity)
                        }
                    }
                    else -> {
                        // When either party is unavailable, grandpa runs home and the state ends.
                        val goHomeAction= GoHouseScene()
                        goHomeAction.setRunning(true)
                        addScript(ActionWrapper(goHomeAction))
                        addAction(EndActionState())
                    }
                }
            }

            override fun doStart() {
                getGrandpa().release()
            }

            /**
             * Base animations are refused for the whole time this script runs.
             */
            override fun canPlayBaseAnim(baseAnim: String): Boolean = false

        }
    }
}
