package village

import ground.GroundSpec.GroundType
import script.Continuation
import spine.SpineActor

/**
 * A state with a place: at start the actor goes to the point (or the lane's start) plus offsetX,
 * at the given depth (or the point's depth plus offsetY, or the ground's level), faces the
 * direction, takes the gait, and runs the script that createScript gives.
 */
open class SpineActorState(var offsetX: Float = 0f, private val ground: GroundType? = null) : ActorState() {
    @JvmField
    var direction = 0
    var lane = -1
    var worldZ = Float.NaN
    var isCheckBounds = false
    var isMouthOpening = false
    private var pointIndex = -1
    private var offsetY = 0f
    private var running = false

    fun setDirection(d: Int) {
        direction = d
    }

    fun setPointIndex(i: Int) {
        pointIndex = i
    }

    fun getPointIndex(): Int = pointIndex

    fun setOffsetY(f: Float) {
        offsetY = f
    }

    fun setRunning(b: Boolean) {
        running = b
    }

    open fun createBehavior(spineActor: SpineActor): Continuation = GrandpaScript("idle")

    override fun createScript(actor: SpineActor): Continuation = createBehavior(actor)

    /** Sets the run gait when the state runs. */
    fun applyGait(actor: SpineActor) {
        if (running) actor.getMotion().setGait(SpineActor.RUN)
    }

    override fun start(actor: SpineActor): Continuation {
        val map = actor.lifePart.landscapeState
        val point = when {
            pointIndex >= 0 -> map.getPoint(pointIndex).position
            lane >= 0 -> map.getPath(lane).getStart()
            else -> null
        }
        when {
            !startX.isNaN() -> actor.worldX = startX
            point != null -> actor.worldX = point.values[0] + offsetX
            ground != null || offsetX != 0f -> actor.worldX = offsetX
        }
        when {
            !worldZ.isNaN() -> actor.worldZ = worldZ
            point != null -> actor.worldZ = point.values[1] + offsetY
            ground != null -> actor.worldZ = actor.lifePart.animalSchedule.getSpec(ground).getLevelZ()
        }
        if (direction != 0) actor.direction = direction
        if (layer != 0) actor.setLayerIndex(layer)
        applyGait(actor)
        return createScript(actor)
    }
}
