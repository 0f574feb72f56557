package village

import actions.SetPoseAction
import game.scene.grandpa.ActorPair
import geom.Vector2
import motion.Pose

/** The base of the cat's scripts; doPlan is its think hook. */
open class ScriptCat : GrandpaScript("cat") {
    private var start: Vector2? = null

    /** The cat's facing. */
    var direction: Int
        get() = actor.direction
        set(value) = actor.setDirection(value)

    override fun doThink() = doPlan()

    open fun doPlan() {}

    fun changePose(p: Pose) = add(SetPoseAction(p))

    /** The actor runs the next script instead; this one finishes. */
    fun switchState(next: GrandpaScript) = actor.runScript(next)

    /** The cat's place: its place id, where it stood when this script first asked. */
    fun place(): Place {
        val at = start ?: actor.worldPositionXZ.also { start = it }
        return Place((actor as Cat).placeId ?: "", at)
    }

    /** Back to standing as before the scene. */
    fun restoreState() = actor.setPose(Pose.STAND)

    /** The cats of the scene carry its tag, the id of this cat's place. */
    override fun startScene(pair: ActorPair) {
        super.startScene(pair)
        for (s in listOf(pair.scriptA, pair.scriptB)) (s.actor as? Cat)?.enterScene((actor as Cat).placeId)
    }
}
