package village

import geom.Vector2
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

    /** The state's place (x, z), the actor's own coordinate where the state gives none; null without a place. */
    fun place(actor: SpineActor): Vector2? {
        val map = actor.lifePart.landscapeState
        val point = when {
            pointIndex >= 0 -> map.getPoint(pointIndex).position
            lane >= 0 -> map.getPath(lane).getStart()
            else -> null
        }
        val x = when {
            !startX.isNaN() -> startX
            point != null -> point.values[0] + offsetX
            ground != null || offsetX != 0f -> offsetX
            else -> Float.NaN
        }
        val z = when {
            !worldZ.isNaN() -> worldZ
            point != null -> point.values[1] + offsetY
            ground != null -> actor.lifePart.animalSchedule.getSpec(ground).getLevelZ()
            else -> Float.NaN
        }
        if (x.isNaN() && z.isNaN()) return null
        return Vector2(if (x.isNaN()) actor.worldX else x, if (z.isNaN()) actor.worldZ else z)
    }

    /** Puts the actor at its place at once, facing the direction, on its layer. */
    override fun start(actor: SpineActor): Continuation {
        place(actor)?.let { actor.setWorldPositionXZ(it) }
        if (direction != 0) actor.direction = direction
        if (layer != 0) actor.setLayerIndex(layer)
        applyGait(actor)
        return createScript(actor)
    }
}
