package dog

import actions.AnimationAction
import actions.AnimationEventState
import actions.SetPoseAction
import motion.Pose
import pet.DogMetrics
import village.GrandpaScript

/** The base of the dog's scripts. */
open class DogScript(name: String = "dog") : GrandpaScript(name) {
    fun getDog(): DogMetrics = actor as DogMetrics

    /** Queues the change to the pose, with its clip. */
    fun setPosture(p: Pose) = add(SetPoseAction(p))

    fun setPose(p: Pose) = setPosture(p)

    /** Lies down: with its clip when animated, else at once. */
    inner class Lie(private val animated: Boolean) : AnimationEventState() {
        override fun onStart() {
            if (animated) {
                actor.setPose(Pose.LIE)
            } else {
                getDog().setPoseNow(Pose.LIE)
                finish()
            }
        }

        override fun update(dt: Float) = advance(0, dt)
    }

    inner class Anim(name: String) : AnimationAction(name)
}
