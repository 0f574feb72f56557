package village

import actions.ActionQueue
import actions.AnimationAction
import actions.AnimationEventState
import actions.WaitAction
import character.ActorBase
import character.Props
import events.EventHub
import game.scene.grandpa.ActorPair
import geom.Vector2
import rs.core.log
import script.Continuation
import sound.SoundPlayer
import spine.SpineActor

/**
 * A script that one actor runs: an action queue, and a think hook that queues more whenever the
 * queue is idle. finish() ends the script once its queue has drained; cancel() ends it at once.
 * While the script is in a pair scene, the pair's thinking replaces its own think hook.
 */
open class GrandpaScript(val id: String) : Continuation(), EventHub.ActorSource {
    var priority = 0
    private var attached: SpineActor? = null
    @get:JvmName("actorValue")
    val actor: SpineActor get() = checkNotNull(attached) { "script $id has no actor" }

    @get:JvmName("spineActorValue")
    val spineActor: SpineActor get() = actor
    val character: Props get() = (actor as ActorBase).props
    var elapsed = 0f
        private set
    val controller = ActionQueue(this)
    private var modeFlags = 0
    private var ending = false
    var removeActorOnEnd = false
    var actionFlag = false
    private val trackController by lazy { TrackController(this) }
    private val partners = mutableListOf<GrandpaScript>()
    private val thinkings = mutableListOf<(GrandpaScript) -> Unit>()
    private val brain = Brain()

    /** The pair scene that this script last joined. */
    var actorPair: ActorPair? = null

    init {
        onFinishSignal.add {
            val a = attached
            log("script finish $id" + (if (isCancelled) " cancelled" else "") +
                (a?.let { " ${it.name} at (${"%.1f".format(it.worldX)}, ${"%.1f".format(it.worldZ)})" } ?: ""))
        }
    }

    /** Gives the script the actor it runs on. */
    fun attachActor(a: SpineActor) {
        attached = a
    }

    override fun actor(): SpineActor = actor
    open fun getActor(): SpineActor = actor
    fun getSpineActor(): SpineActor = actor

    fun body(): SpineActor = actor

    fun queue(): ActionQueue = controller

    override fun start() {
        if (isStarted) return
        log("script start $id ${attached?.name ?: ""}")
        super.start()
    }

    /** The default start builds the queue. */
    override fun doStart() = build()

    open fun build() {}

    /** The think hook: runs whenever the queue is idle and the script is not ending. */
    open fun doThink() {}

    override fun update(dt: Float) {
        if (!isRunning) return
        elapsed += dt
        controller.update(dt)
        if (isFinished || !controller.isIdle) return
        if (ending) {
            finishNow()
            return
        }
        think()
        // What the think queued is entered in the same tick.
        if (isRunning && !controller.isIdle) controller.update(0f)
    }

    /** The newest pair thinking when the script is in a pair scene, else its own think hook. */
    private fun think() {
        val thinking = thinkings.lastOrNull()
        if (thinking != null) thinking(this) else doThink()
    }

    /** Ends the script once its queue has drained. */
    override fun finish() {
        if (!isStarted || controller.isIdle) finishNow() else ending = true
    }

    override fun doCancel() = controller.clear()

    open fun onEnterState(a: AnimationEventState) {}

    open fun isInterruptible(baseAnim: String): Boolean = true

    open fun getTrackState(): TrackController = trackController

    fun getSoundPlayer(): SoundPlayer = actor.sounds

    fun pointPosition(point: Int): Vector2 = actor.lifePart.landscapeState.getPoint(point).position

    fun add(a: AnimationEventState) = controller.add(a)
    fun addAction(a: AnimationEventState) = add(a)
    fun addState(a: AnimationEventState) = add(a)

    /** Appends an action as is, and any other continuation as a Sub. */
    fun runAction(c: Continuation) = add(c as? AnimationEventState ?: Sub(c))
    fun addScript(c: Continuation) = runAction(c)
    fun addChildAction(c: Continuation) = runAction(c)

    /** Appends an action that calls cb with this script when it is reached. */
    fun addCallback(cb: (Continuation) -> Unit) = add(Callback(cb))
    fun whenDone(cb: (Continuation) -> Unit) = addCallback(cb)

    fun setAction(a: AnimationEventState) {
        controller.clear()
        add(a)
    }

    fun playAnim(name: String) = add(AnimationAction(name))
    fun playAnimation(name: String) = playAnim(name)
    fun addAnimation(name: String) = playAnim(name)
    fun playAnimAsync(name: String) = playAnim(name)

    fun pause(ms: Long) = add(WaitAction(ms.toInt()))
    fun delay(ms: Long) = pause(ms)
    fun delayFor(ms: Long) = pause(ms)

    /** Mode bits: bit 1 starts in place, bit 2 keeps a variant. */
    open fun setMode(mode: Int) {
        modeFlags = mode
    }

    fun flags(): UInt = modeFlags.toUInt()
    fun isBusy(i: Int): Boolean = modeFlags and i != 0

    fun getPartners(): MutableList<GrandpaScript> = partners

    fun addThinking(t: (GrandpaScript) -> Unit) {
        thinkings.add(t)
    }

    fun removeThinking(t: (GrandpaScript) -> Unit): Boolean = thinkings.remove(t)

    fun getBrain(): Brain = brain

    open fun startScene(pair: ActorPair) = pair.start()

    /** reset drops the queued and current actions; run lets thinking go on at the next update. */
    inner class Brain {
        fun reset() {
            controller.clear()
            ending = false
        }

        fun run() {
            if (isRunning && controller.isIdle) {
                think()
            }
        }
    }

    /** Calls back with the owner script when it is reached. */
    class Callback(private val cb: (Continuation) -> Unit) : AnimationEventState() {
        override fun onStart() {
            cb(getScript())
            finish()
        }
    }

    /** Asks to be told when the named actor walks within the radius. */
    class WalkRequest(val name: String, val radius: Float) {
        private var found: SpineActor? = null

        fun setActor(a: SpineActor) {
            found = a
        }

        fun actor(): SpineActor? = found
    }
}
