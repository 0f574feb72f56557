/*
 * Runs a character's kite-flying scene. It builds a rhombus kite, a tether rope and two tail ropes
 * as landscape actors, then queues tasks that show the kite, unroll it under physics and later
 * roll it back in. While jointsAttached is true, updatePhysics pins the tether end to the skeleton
 * point object_l, applies scaled wind and a torque to the kite; otherwise the kite is carried at
 * center_obj. UnrollTask and RollUpTask share rollProgress, each resetting it on start and mapping
 * it over 5 seconds to a joint length factor. The joints list gathers every rope joint id so one
 * call can rescale them all.
 */
package app.scene

import actions.AnimationEventState
import actions.EndActionState as ExitTask
import actions.MoveAction as GoToTask
import actions.GaitAction as MoveModeTask
import actions.StopWalkAction as StopTask
import character.ActorBase

import math.MathUtil
import geom.Vector2

import color.ColorTransforms as ColorTransformUtil

import grandpa.GrandpaTasks

import physics.Physics

import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import rs.lib.mp.pixi.TextureAtlasLoadTask

import yo.lib.mp.gl.landscape.actor.LandscapeActor

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class GrandpaKiteScene : GrandpaState("grandpa_kite") {
    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    /**
     * True only between attachJoints and detachJoints or disposeActors; it selects the physics
     * branch in updatePhysics and makes attachJoints return early.
     */
    private var jointsAttached = false
    /**
     * Every actor created here, so they are disposed and colour-synced together.
     */
    private val actors = mutableListOf<LandscapeActor>()
    /**
     * Joint ids returned by addRopeShape; applyJointLengthFactor rescales each of them.
     */
    private val joints = mutableListOf<Long>()
    /**
     * Seconds elapsed in the current unroll or roll-up; divided by 5 and clamped, e.g. 2.5 s gives
     * factor 0.5.
     */
    private var rollProgress = 0f

    override fun buildTimeline() {
        // When getDistance() exceeds 18, walk to HOME_POINT, roll the kite up, stop, queue a
        // non-blocking return task and exit; otherwise run to point 9 and then point 3.
        if (getDistance() > 18f) {
            addTask(MoveModeTask("walk"))
            addTask(GoToTask(ActorBase.HOME_POINT))
            addTask(RollUpTask())
            addTask(StopTask())

            val b = createReturnTask()
            b.setBlocking(false)
            addTask(b)
            addTask(ExitTask())
        } else {
            addTask(MoveModeTask("run"))
            addTask(GoToTask(9))
            addTask(GoToTask(3))
        }
    }

    override fun createActors() {
        super.createActors()

        // Local rhombus: top at y -33, sides at x ±22, bottom tip at y 60; vertex 2 is that tip,
        // where every rope attaches.
        val kiteShapeDef = arrayOf(
            Vector2(0f, -33f), Vector2(22f, 0f),
            Vector2(0f, 60f), Vector2(-22f, 0f)
        )
        val kiteScreen = Convex()
        kiteScreen.setColor(0xffffff)
        kiteScreen.setVertices(kiteShapeDef)
        // The total height is 93, so the side vertices sit 33/93 ≈ 0.3548387 down the texture.
        kiteScreen.setUvs(
            arrayOf(
                Vector2(0.5f, 0f), Vector2(1f, 0.3548387f),
                Vector2(0.5f, 1f), Vector2(0f, 0.3548387f)
            )
        )
        kiteActor = LandscapeActor(getLandscapeView(), kiteScreen)
        getActor().addChild(kiteActor)
        actors.add(kiteActor)
        kiteActor.setZOrderUpdateEnabled(true)
        kiteActor.setVisible(false)
        kiteActor.coordinateSpace = 1
        kiteActor.setWorldX(getActor().getWorldX())
        // Puts the bottom tip at world y -300: origin at -300 - 60 = -360, tip at -360 + 60.
        kiteActor.setWorldY(-300f - kiteScreen.getVertices()[2].coords()[1])
        kiteActor.setWorldZ(getActor().getWorldZ())
        kiteActor.setRotation(0f)

        // Fifteen points rising from 50 above the character in 20-unit steps, 280 units from first
        // to last; they are world positions, which is why the actor itself sits at the origin.
        val ropeFrames = mutableListOf<Vector2>()
        for (i in 0 until 15) {
            val p = Vector2(getActor().getWorldX(), getActor().getWorldY() - 50f - i * 20f)
            ropeFrames.add(p)
        }
        val ropeScreen = Path(getStage().getRenderer().getGl(), getStage().getContainer())
        ropeScreen.setColor(0xffffff)
        ropeScreen.setThickness(1f)
        ropeScreen.setSmoothing(4)
        ropeScreen.setPoints(ropeFrames.toTypedArray())
        ropeActor = LandscapeActor(getLandscapeView(), ropeScreen)
        getActor().addChild(ropeActor)
        actors.add(ropeActor)
        ropeActor.setZOrderUpdateEnabled(true)
        ropeActor.setVisible(false)
        ropeActor.coordinateSpace = 1
        ropeActor.setWorldX(0f)
        ropeActor.setWorldY(0f)
        ropeActor.setWorldZ(getActor().getWorldZ())

        // Tail points hang below the kite tip: 8 points 36 apart here (252 units), 24 apart for
        // the second tail (168 units).
        val ropeFrames2 = mutableListOf<Vector2>()
        for (i in 0 until 8) {
            val p = Vector2(
                kiteActor.getWorldX() + kiteScreen.getVertices()[2].coords()[0],
                kiteActor.getWorldY() + kiteScreen.getVertices()[2].coords()[1] + i * 36f
            )
            ropeFrames2.add(p)
        }
        val ropeScreen2 = Path(getStage().getRenderer().getGl(), getStage().getContainer(), true)
        ropeScreen2.setColor(0xffffff)
        ropeScreen2.setThickness(4f)
        ropeScreen2.setSmoothing(4)
        ropeScreen2.setPoints(ropeFrames2.toTypedArray())
        freeRopeActor1 = LandscapeActor(getLandscapeView(), ropeScreen2)
        getActor().addChild(freeRopeActor1)
        actors.add(freeRopeActor1)
        freeRopeActor1.setZOrderUpdateEnabled(true)
        freeRopeActor1.setVisible(false)
        freeRopeActor1.coordinateSpace = 1
        freeRopeActor1.setWorldX(0f)
        freeRopeActor1.setWorldY(0f)
        freeRopeActor1.setWorldZ(getActor().getWorldZ())

        val ropeFrames3 = mutableListOf<Vector2>()
        for (i in 0 until 8) {
            val p = Vector2(
                kiteActor.getWorldX() + kiteScreen.getVertices()[2].coords()[0],
                kiteActor.getWorldY() + kiteScreen.getVertices()[2].coords()[1] + i * 24f
            )
            ropeFrames3.add(p)
        }
        val ropeScreen3 = Path(getStage().getRenderer().getGl(), getStage().getContainer(), true)
        ropeScreen3.setColor(0xffffff)
        ropeScreen3.setThickness(4f)
        ropeScreen3.setSmoothing(4)
        ropeScreen3.setPoints(ropeFrames3.toTypedArray())
        freeRopeActor2 = LandscapeActor(getLandscapeView(), ropeScreen3)
        getActor().addChild(freeRopeActor2)
        actors.add(freeRopeActor2)
        freeRopeActor2.setZOrderUpdateEnabled(true)
        freeRopeActor2.setVisible(false)
        freeRopeActor2.coordinateSpace = 1
        freeRopeActor2.setWorldX(0f)
        freeRopeActor2.setWorldY(0f)
        freeRopeActor2.setWorldZ(getActor().getWorldZ())

        // The atlas loads asynchronously; textures are applied only when onFinishSignal fires.
        val s = TextureAtlasLoadTask(getLandscapeView().getTextureManager(), getLandscape().getAssetPath() + "/kite", 4)
        s.onFinishSignal.add {
            val atlas = s.getAtlas()
            kiteScreen.setTexture(atlas.getTexture("rhomb_classic"))
            ropeScreen2.setTexture(atlas.getTexture("rope1"))
            ropeScreen3.setTexture(atlas.getTexture("rope2"))
        }
        s.start()
    }

    override fun disposeActors() {
        super.disposeActors()
        // Drops joint ids and resets the flag so a later attachJoints builds fresh shapes instead
        // of returning early.
        joints.clear()
        for (actor in actors) {
            actor.dispose()
        }
        actors.clear()
        jointsAttached = false
        getLandscape().releaseAssets()
    }

    override fun onStart() {
        // With flag 1 the character is placed at point 2 and the kite shown at once; otherwise the
        // stop, prepare and pause steps wrap the showing. Both paths then face direction 1 and
        // unroll.
        if (hasFlag(1)) {
            placeAt(2)
            addTask(ShowKiteTask())
        } else {
            addTask(StopTask())
            addTask(GrandpaTasks.PrepareTask())
            addTask(ShowKiteTask())
            addTask(GrandpaTasks.PauseTask())
        }
        addTask(GrandpaTasks.FaceTask(1))
        addTask(UnrollTask())
    }

    override fun updatePhysics(dt: Long) {
        super.updatePhysics(dt)
        if (jointsAttached) {
            // Wind value scaled by 50 acts as a horizontal force on the landscape's physics world.
            val wind = getLandscape().context.weather.wind.value
            val physics = Physics.getSystem()
            val world = physics.getWorld()
            world.setWind(getLandscapeView().getPhysicsWorld().getId(), wind * 50f, 0f)
            // Body 0 is the tether end that attachJoints laid at object_l, so pinning it there
            // each step drags the rope with the character.
            val centerObj = getSkeleton().getPointPosition("object_l")
            val endBodyId = ropeActor.getPhysicsBody()[0]
            world.setBodyPosition(endBodyId, centerObj.coords()[0], centerObj.coords()[1])
            // Normalize the kite rotation to [-PI, PI)
            val angle = (kiteActor.getRotation() + Math.PI.toFloat()) % (2f * Math.PI.toFloat())
            // Kotlin's % keeps the dividend's sign, hence the added 2π: rotation -4 gives -0.858,
            // then 5.425, then resAngle 2.283.
            val myAngle = if (angle < 0f) angle + 2f * Math.PI.toFloat() else angle
            val resAngle = myAngle - Math.PI.toFloat()
            // Torque is zero at resAngle 0 and ±π/2 and flips sign past π/2; e.g. resAngle 0.5
            // gives π/2 - 0.5 ≈ 1.07, times 90 ≈ 96.4.
            val resTorque = Math.signum(resAngle) * (Math.PI.toFloat() / 2f - abs(resAngle))
            kiteActor.applyTorque(90f * resTorque)
        } else {
            // While RollUpTask is current, that task moves the kite itself, so carrying it here
            // would fight its easing.
            val hasRollingUpTaskPending = getTaskQueue().getCurrentTaskClass() == RollUpTask::class
            if (!hasRollingUpTaskPending) {
                val centerObj = getSkeleton().getPointPosition("center_obj")
                kiteActor.setWorldX(centerObj.coords()[0])
                kiteActor.setWorldY(centerObj.coords()[1])
                kiteActor.setWorldZ(getActor().getWorldZ())
                // Tilt is SWING_LIMIT with the sign opposite to the facing direction.
                kiteActor.setRotation(SWING_LIMIT * -MathUtil.sign(getActor().getDirection()))
            }
        }
        // Each step every scene actor copies the character's colour transform, so they are tinted
        // alike.
        for (actor in actors) {
            ColorTransformUtil.copy(getActor().content.requestColorTransform(), actor.content.requestColorTransform())
        }
    }

    /**
     * Lays the tether straight from the hand point to the kite tip, gives it and both tails rope
     * physics, and ball-joints each rope to the tip.
     */
    private fun attachJoints() {
        if (jointsAttached) return
        jointsAttached = true
        val c = kiteActor.content as Convex
        kiteActor.addConvexShape(3f, 0.5f, 1f, .3f, -1.2f, -25f)
        val centerObj = getSkeleton().getPointPosition("object_l")
        val kiteCurCenter = kiteActor.getWorldPositionXY()
        var kiteRotatedDist: Vector2 = c.getVertices()[2]
        // 57.29578 is 180/π, turning the radian rotation into degrees for rotate; the sum is the
        // tip's world position.
        kiteRotatedDist = kiteCurCenter.add(kiteRotatedDist.rotate(kiteActor.getRotation() * 57.29578f))
        val ropeScreen = ropeActor.content as Path
        run {
            var i = 0
            while (i < 15) {
                // i/14 runs from 0 at the hand to 1 at the tip; i = 7 lands midway.
                ropeScreen.getPoints()[i] = centerObj.add(
                    kiteRotatedDist.minus(centerObj).times((i / 14f))
                )
                i++
            }
        }
        ropeActor.setVisible(true)
        // Rope rest length comes from the path just laid out; the returned joint ids are kept for
        // length scaling.
        joints.addAll(ropeActor.addRopeShape(ropeScreen.getLength(), 0.1f, Vector2(0f, 10f), 0f, true, true))
        // Tether point 14, the tip end, is tied to kite vertex 2.
        kiteActor.addJointBall(ropeActor, 0, 14, c.getVertices()[2], Vector2(0f, 0f))
        (freeRopeActor1.content as Path).getPoints().fill(kiteRotatedDist)
        // Each tail starts collapsed onto the tip, gets twice the tether length and is joined at
        // its point 0.
        freeRopeActor1.setVisible(true)
        joints.addAll(
            freeRopeActor1.addRopeShape(
                ropeScreen.getLength() * 2f, 0.1f, Vector2(0f, 18f),
                1.3f, true
            )
        )
        kiteActor.addJointBall(freeRopeActor1, 0, 0, c.getVertices()[2], Vector2(0f))
        (freeRopeActor2.content as Path).getPoints().fill(kiteRotatedDist)
        freeRopeActor2.setVisible(true)
        joints.addAll(
            freeRopeActor2.addRopeShape(
                ropeScreen.getLength() * 2f, 0.1f, Vector2(0f, 12f),
                1.3f, true
            )
        )
        kiteActor.addJointBall(freeRopeActor2, 0, 0, c.getVertices()[2], Vector2(0f))
    }

    private fun detachJoints() {
        // Removing shapes and hiding the ropes leaves the kite visible; clearing the flag returns
        // updatePhysics to carrying the kite.
        joints.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()
        freeRopeActor1.setVisible(false)
        freeRopeActor2.setVisible(false)
        freeRopeActor1.setVisible(false)
        ropeActor.setVisible(false)
        jointsAttached = false
    }

    private fun applyJointLengthFactor(factor: Float) {
        // Factor 0 is used for fully rolled and 1 for fully unrolled by the tasks below.
        val physics = Physics.getSystem()
        val world = physics.getWorld()
        for (joint in joints) {
            world.setJointLengthFactor(joint, factor)
        }
    }

    /**
     * Grows the ropes from zero length to full over 5 seconds after attaching joints.
     */
    inner class UnrollTask : AnimationEventState() {
        override fun getName() = "unroll"

        override fun update(delta: Float) {
            // Completes once 5 seconds have accumulated; the factor stays clamped at 1 from then
            // on.
            rollProgress += delta
            val factor = min(max(rollProgress / 5f, 0f), 1f)
            applyJointLengthFactor(factor)
            val ready = (rollProgress >= 5f)
            completeWhen(delta) { ready }
        }

        override fun onStart() {
            // Joints start at length factor 0, so the rope visibly pays out from the hand.
            rollProgress = 0f
            attachJoints()
            applyJointLengthFactor(0f)
            getAnimator().setAnimation(0, "stand", true)
        }
    }

    /**
     * Shows the kite and finishes in onStart, so it takes no time in the queue.
     */
    inner class ShowKiteTask : AnimationEventState() {
        override fun getName() = "showKite"
        override fun onStart() {
            kiteActor.setVisible(true)
            finish()
        }
    }

    /**
     * Shrinks the ropes over 5 seconds, detaches them, then eases the kite back to center_obj.
     */
    inner class RollUpTask : AnimationEventState() {
        override fun getName() = "rollUp"

        override fun update(delta: Float) {
            rollProgress += delta
            // Inverse of unrolling: 2 s gives 1 - 0.4 = 0.6.
            val kiteRollFactor = 1f - min(max(rollProgress / 5f, 0f), 1f)
            applyJointLengthFactor(kiteRollFactor)
            if (jointsAttached && rollProgress >= 5f) {
                detachJoints()
            }
            var rolledUp = false
            if (!jointsAttached) {
                val centerObj = getSkeleton().getPointPosition("center_obj")
                val targetRotation = SWING_LIMIT * -MathUtil.sign(getActor().getDirection())
                // Each step keeps exp(-4·delta) of the remaining offset; delta 0.25 keeps e^-1 ≈
                // 0.37.
                kiteActor.setWorldX(centerObj.coords()[0] + (kiteActor.getWorldX() - centerObj.coords()[0]) * exp(-4f * delta))
                kiteActor.setWorldY(centerObj.coords()[1] + (kiteActor.getWorldY() - centerObj.coords()[1]) * exp(-4f * delta))
                kiteActor.setRotation(MathUtil.interpolate(targetRotation, kiteActor.getRotation(), exp(-4f * delta)))
                // Rotation within 1 of 0 accepts the target tilt, since SWING_LIMIT ≈ 0.698 is
                // below 1.
                rolledUp = abs(kiteActor.getWorldX() - centerObj.coords()[0]) < 1 &&
                        abs(kiteActor.getWorldY() - centerObj.coords()[1]) < 1 &&
                        abs(kiteActor.getRotation() - 0f) < 1
            }
            completeWhen(delta) { rolledUp }
        }

        override fun onStart() {
            rollProgress = 0f
            getAnimator().setAnimation(0, "stand", true)
        }
    }

    companion object {
        /**
         * Radians, about 40 degrees; the carried kite's tilt magnitude.
         */
        val SWING_LIMIT = 0.6981317f
    }
}
