package actions

import script.Continuation
import village.GrandpaScript

/**
 * The base of every queued action. The queue enters it when it becomes current: it gets its owner
 * script, then start() runs once and update(dt) (seconds) runs each tick until it finishes.
 */
open class AnimationEventState : Continuation() {
    private var owner: GrandpaScript? = null
    private var delaySeconds = 0f
    private var blocking = true
    var actionTime = 0f

    fun getScript(): GrandpaScript = checkNotNull(owner)

    /** Starts the action, with its owner script when it has one. */
    fun enter(script: GrandpaScript?) {
        owner = script
        actionTime = 0f
        isStarted = true
        script?.onEnterState(this)
        start()
    }

    internal val isBlocking get() = blocking

    /** Counts the start delay down; true once it is over. */
    internal fun waitDelay(dt: Float): Boolean {
        delaySeconds -= dt
        return delaySeconds <= 0f
    }

    override fun start() = onStart()

    open fun onStart() = begin()

    open fun begin() {}

    fun complete() = finish()

    open fun getName(): String = label()

    open fun label(): String = getActionName()

    open fun getActionName(): String = javaClass.simpleName

    /** Done when the owner's entry on the track is complete or absent. It never steps the skeleton. */
    fun advance(track: Int, dt: Float) {
        actionTime += dt
        val entry = getScript().actor.spineObject.state.getCurrent(track)
        if (entry == null || entry.isComplete) finish()
    }

    fun advanceTrack(track: Int, dt: Float) = advance(track, dt)
    fun playTrack(track: Int, dt: Float) = advance(track, dt)
    fun syncTrack(track: Int, dt: Float) = advance(track, dt)

    /** As advance; onDone runs once before the action finishes. */
    fun playUntil(track: Int, dt: Float, onDone: () -> Unit) {
        actionTime += dt
        val entry = getScript().actor.spineObject.state.getCurrent(track)
        if (entry == null || entry.isComplete) {
            onDone()
            finish()
        }
    }

    fun updateTrack(track: Int, dt: Float, onDone: () -> Unit) = playUntil(track, dt, onDone)

    fun waitUntil(dt: Float, cond: () -> Boolean) {
        actionTime += dt
        if (cond()) finish()
    }

    fun completeWhen(dt: Float, cond: () -> Boolean) = waitUntil(dt, cond)

    fun advanceTime(dt: Float) {
        actionTime += dt
    }

    fun updateActionTime(dt: Float) = advanceTime(dt)

    /** A non-blocking action is started and then runs beside the queue. */
    fun setBlocking(b: Boolean) {
        blocking = b
    }

    fun setDelay(seconds: Float) {
        delaySeconds = seconds
    }
}
