package actions

import app.scene.GrandpaState
import character.ActorBase
import geom.Vector2
import motion.Pose
import script.Continuation
import scripting.ActiveScript
import spine.SpineActor
import village.ActorState
import village.SpineActorState

/** Plays one clip once on track 0 and finishes at its end. The handler gets the clip's events. */
open class AnimationAction(private val clip: String) : AnimationEventState() {
    private var onEvent: ((String) -> Unit)? = null

    fun setOnEvent(h: (String) -> Unit) {
        onEvent = h
    }

    override fun onStart() {
        val entry = getScript().getTrackState().setAnimation(0, clip, false)
        entry?.setListener { _, type, _, event -> if (type == 5) onEvent?.invoke(event) }
    }

    override fun update(dt: Float) = advance(0, dt)
}

/** A walk target that knows its position when the walk starts. */
interface MoveTarget {
    fun position(): Vector2
}

/**
 * Walks the owner's actor to a layout point (plus the offset for the offset modes), to a position
 * or to a target, in the current gait; done on arrival. An instant move places the actor at once.
 */
open class MoveAction private constructor(
    private val point: Int,
    private val mode: Mode,
    private val position: Vector2?,
    private val moveTarget: MoveTarget?,
) : AnimationEventState() {
    enum class Mode { MOVE, MOVE_OFFSET, MOVE_OFFSET_EXACT }

    object Type {
        val MOVE = Mode.MOVE
        val MOVE_OFFSET = Mode.MOVE_OFFSET
    }

    object MoveMode {
        val MOVE = Mode.MOVE
        val MOVE_OFFSET = Mode.MOVE_OFFSET
    }

    /** The offset added to the point in the offset modes. */
    @JvmField
    var target = Vector2(0f, 0f)
    private var absolute = true
    private var instant = false
    private var gait: String? = null
    var isFast = false
    var isPrecise = false

    constructor(point: Int, mode: Mode = Mode.MOVE) : this(point, mode, null, null)
    constructor(point: Int, offset: Vector2, exact: Boolean) :
        this(point, if (exact) Mode.MOVE_OFFSET_EXACT else Mode.MOVE_OFFSET, null, null) {
        target = offset
    }
    constructor(position: Vector2) : this(-1, Mode.MOVE, position, null)
    constructor(target: MoveTarget) : this(-1, Mode.MOVE, null, target)

    fun setTarget(v: Vector2) {
        target = v
    }

    fun setOffset(v: Vector2) {
        target = v
    }

    fun setAbsolute(b: Boolean) {
        absolute = b
    }

    fun setInstant(b: Boolean) {
        instant = b
    }

    fun setGait(g: String) {
        gait = g
    }

    override fun onStart() {
        val script = getScript()
        val actor = script.actor
        val destination = when {
            moveTarget != null -> moveTarget.position()
            position != null -> if (absolute) position else actor.worldPositionXZ.add(position)
            mode == Mode.MOVE -> script.pointPosition(point)
            else -> script.pointPosition(point).add(target)
        }
        if (instant) {
            actor.setWorldPositionXZ(destination)
            finish()
            return
        }
        actor.getMotion().walkTo(destination, gait ?: if (isFast) "run" else null)
    }

    override fun update(dt: Float) {
        if (!getScript().actor.getMotion().isWalking) finish()
    }
}

/** Sets the owner's gait ("walk" or "run") that walks read. */
class GaitAction(private val gait: String) : AnimationEventState() {
    override fun onStart() {
        getScript().actor.getMotion().setGait(gait)
        finish()
    }
}

/** Ends the walk; done when the actor stands. */
class StopWalkAction : AnimationEventState() {
    override fun onStart() {
        getScript().actor.getMotion().stop()
        finish()
    }
}

/** Ends the owner script once its queue has drained, and hands it removeActor. */
open class EndActionState : AnimationEventState() {
    private var removeActor = true

    fun setRemoveActor(b: Boolean) {
        removeActor = b
    }

    override fun onStart() {
        getScript().removeActorOnEnd = removeActor
        getScript().finish()
        finish()
    }
}

/** Ends a dog-activity side and keeps the actor. */
class ResetAction : EndActionState() {
    init {
        setRemoveActor(false)
    }
}

/** Done after ms of update time; 0 means the next update. */
open class WaitAction(private val ms: Int = 0) : AnimationEventState() {
    override fun update(dt: Float) {
        actionTime += dt
        if (actionTime * 1000f >= ms) finish()
    }
}

/** The pause between turn clips, in seconds. */
class DelayAction(seconds: Int) : WaitAction(seconds * 1000)

/** Clears the actor's tracks. */
class ClearTracksAction : AnimationEventState() {
    override fun onStart() {
        getScript().actor.spineObject.state.clearTracks()
        finish()
    }
}

/**
 * Turns the actor to the direction. When the facing changes and the scene maps the current clip
 * to a turn clip, that clip plays and the action ends with it; otherwise it is done at once.
 */
open class TurnAction(private val direction: Int) : AnimationEventState() {
    override fun onStart() {
        val actor = getScript().actor
        if (actor.direction == direction) {
            finish()
            return
        }
        val turn = (getScript() as? GrandpaState)?.resolveWalkAnim(actor.getAnimationNames()[0], true)
        actor.setDirection(direction)
        if (turn == null) {
            finish()
            return
        }
        getScript().getTrackState().setAnimation(0, turn, false)
    }

    override fun update(dt: Float) = advance(0, dt)
}

/** Sets the actor's pose with its clip; done when track 0 completes. */
open class SetPoseAction(private val pose: Pose) : AnimationEventState() {
    override fun onStart() {
        getScript().actor.setPose(pose)
    }

    override fun update(dt: Float) = advance(0, dt)
}

/** Plays a sound through the owner's sound player after waitMs; done at once. */
class SoundAction(private val path: String) : AnimationEventState() {
    var waitMs = 0L
    var volume = 1f

    override fun onStart() {
        val sounds = getScript().getSoundPlayer()
        if (waitMs > 0L) sounds.playDelayed(waitMs, path) else sounds.play(path, volume = volume)
        finish()
    }
}

class SetModeAction(private val mode: Int) : AnimationEventState() {
    override fun onStart() {
        getScript().setMode(mode)
        finish()
    }
}

/** Sets the owner's action flag. */
class FlagAction(private var value: Boolean = false) : AnimationEventState() {
    fun setFlag(b: Boolean) {
        value = b
    }

    override fun onStart() {
        getScript().actionFlag = value
        finish()
    }
}

/** Shows the actor; the counterpart of the removal at the end. */
class FirstActionState : AnimationEventState() {
    override fun onStart() {
        getScript().actor.isVisible = true
        finish()
    }
}

/**
 * Runs the script that a state spec creates for the actor, as one action, and is done when that
 * script finishes. A spec with a place has the actor walk there first, in the spec's gait, and
 * face the spec's direction. Made with an actor of its own, it hands the script to that actor
 * instead and is done at once.
 */
class ActionWrapper(private val spec: ActorState, private var actor: SpineActor? = null) :
    AnimationEventState(), ActiveScript {
    private val handOver = actor != null
    private var script: Continuation? = null

    /** Sets the actor that runs this wrapper as its top-level script. */
    fun attach(a: SpineActor) {
        actor = a
    }

    override fun onStart() {
        val own = actor ?: getScript().actor
        actor = own
        // An actor in the house comes out through the door first.
        if (own is ActorBase && own.isIndoors && !handOver) own.leaveHome(own.getHomeOutAnimations(0))
        val place = (spec as? SpineActorState)?.place(own)
        if (place == null || handOver) {
            run(own)
            return
        }
        (spec as SpineActorState).applyGait(own)
        own.getMotion().walkTo(place, null)
    }

    private fun run(own: SpineActor) {
        val s = spec.createScript(own)
        script = s
        if (handOver) {
            own.runScript(s)
            finish()
            return
        }
        own.enterScript(s)
        s.start()
        if (s.isFinished) finish()
    }

    override fun update(dt: Float) {
        val own = checkNotNull(actor)
        val s = script
        if (s == null) {
            if (own.getMotion().isWalking) return
            (spec as SpineActorState).direction.takeIf { it != 0 }?.let { own.direction = it }
            run(own)
            return
        }
        if (handOver) return
        s.update(dt)
        if (s.isFinished) finish()
    }

    /** The script it runs. */
    fun inner(): Continuation? = script

    override fun doFinish() {
        val s = script ?: return
        if (handOver) return
        if (!s.isFinished) s.cancel()
        actor?.leaveScript(s)
    }
}

/** Plays a turn clip once; hold keeps its last frame through the pause that follows. */
class WalkTurnAction(anim: String, private val scope: String, private val hold: Boolean = false) :
    AnimationAction(anim) {
    override fun onFinish() {
        if (hold) getScript().actor.spineObject.state.getCurrent(0)?.stop()
    }
}

/** Loops the actor's walk clip on the track; done at once. */
class LoopAction(private val track: Int) : AnimationEventState() {
    override fun onStart() {
        val actor = getScript().actor
        actor.spineObject.setAnimation(track, actor.getMotion().walkAnimation(), true)
        finish()
    }
}
