package spine

import actions.AnimationEventState
import actions.MoveAction
import app.scene.GrandpaState
import geom.Vector2
import geom.Vector3
import landscape.LandscapeBase
import landscape.LandscapeContext
import motion.Pose
import rs.core.task.Timer
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scenery.LandscapeView
import script.Continuation
import sound.SoundPlayer
import village.ActorState
import village.GrandpaScript
import village.SpineActorState
import village.VillageLandscape
import village.VillageLifePart
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.exp

/**
 * An actor with a Spine skeleton: loading, clips, walking, the scripts it runs and the states
 * added to it. The village life part ticks it.
 */
open class SpineActor(
    val landscapeView: LandscapeView,
    @JvmField val spineObject: SpineObject = SpineObject(),
) : LandscapeActor(landscapeView, spineObject) {
    /** 1 faces left (-x), 2 faces right (+x). */
    @JvmField
    var direction = 1

    /** Stored for the host; nothing here reads it. */
    var flag = true

    val landscape: LandscapeBase get() = landscapeView.landscape
    val context: LandscapeContext get() = landscape.context
    val lifePart: VillageLifePart get() = (landscape as VillageLandscape).lifePart
    val sounds = SoundPlayer()

    private var assetDir = ""
    private var skeletonFiles = emptyArray<String>()
    private var atlasName = ""
    private var skeletonName = ""
    private var skeletonIds = emptyMap<String, Int>()
    private var animationName: String? = null
    private var loading = false

    private var walkAnimation = "walk"
    private var walkTrack = 0
    private var walkSpeed = 50f
    private var minWalkSpeed = 0f
    private var stepLength = 0f
    private var walkScale = 1f
    var speedScale = 1f
    private var inertia = Inertia.NORMAL
    private val motion = Motion()

    var pose = Pose.STAND
        private set

    /** The top-level script the actor runs. */
    var script: Continuation? = null
        private set
    private var scriptFinish: (() -> Unit)? = null
    private val innerScripts = mutableListOf<GrandpaScript>()

    private val states = mutableListOf<ActorState>()
    private var runningState: ActorState? = null
    private var stateDelay = 0f
    private var locked = false

    fun getDirection(): Int = direction

    open fun setDirection(d: Int) {
        direction = d
    }

    fun getSpineObject(): SpineObject = spineObject
    fun spineObject(): SpineObject = spineObject
    fun spine(): SpineObject = spineObject

    fun requireName(): String = checkNotNull(name)

    fun setAssetDir(dir: String) {
        assetDir = dir
    }

    fun setSkeletonFiles(files: Array<String>) {
        skeletonFiles = files
    }

    fun setSkeletonNames(files: Array<String>) = setSkeletonFiles(files)

    fun setAtlasName(name: String) {
        atlasName = name
    }

    fun setSkeletonName(name: String) {
        skeletonName = name
    }

    fun setSkeletonIds(ids: Map<String, Int>) {
        skeletonIds = ids
    }

    /** The clip looped on track 0 once loaded. */
    fun setAnimationName(name: String) {
        animationName = name
    }

    /**
     * The first call loads the skeleton (no art ships, so its data is blank), loops the default
     * clip, then runs doSpineLoaded; its callback runs once the load has returned, at the engine
     * clock's next tick, as an asynchronous load's does. A later call's callback runs at once.
     */
    fun loadAsync(onLoaded: ((SpineActor) -> Unit)? = null) {
        if (loading) {
            onLoaded?.invoke(this)
            return
        }
        loading = true
        spineObject.isLoaded = true
        animationName?.let { spineObject.setAnimation(0, it, true) }
        doSpineLoaded()
        if (onLoaded == null) return
        val loaded = Timer(0)
        loaded.onFinishCallbackFun = { onLoaded(this) }
        loaded.start()
    }

    fun once(onLoaded: (SpineActor) -> Unit) = loadAsync(onLoaded)
    fun whenLoaded(onLoaded: (SpineActor) -> Unit) = loadAsync(onLoaded)
    fun onLoaded(onLoaded: (SpineActor) -> Unit) = loadAsync(onLoaded)

    open fun doSpineLoaded() {}

    fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? =
        if (spineObject.isLoaded) spineObject.setAnimation(track, name, loop) else null

    fun play(track: Int, name: String, loop: Boolean): SpineTrackEntry? = setAnimation(track, name, loop)

    /** The current clip per track, "" for an empty track. */
    fun getAnimationNames(): List<String> = trackEntries().map { it?.animationName ?: "" }

    fun trackEntries(): Array<SpineTrackEntry?> = Array(TRACKS) { spineObject.state.getCurrent(it) }
    fun getTrackEntries(): Array<SpineTrackEntry?> = trackEntries()

    fun stopAnimation() = spineObject.state.clearTracks()

    fun resetPose() {
        spineObject.state.clearTracks()
        spineObject.skeleton.setToSetupPose()
    }

    /** Sets the pose and plays its clip once on track 0. */
    open fun setPose(p: Pose) {
        pose = p
        setAnimation(0, p.name.lowercase(), false)
    }

    /** Takes the pose at once, without its clip. */
    fun setPoseNow(p: Pose) {
        pose = p
    }

    fun isSitting(): Boolean = pose == Pose.SIT

    /** World x just past the viewport edge that the direction faces. */
    fun getOffViewportWorldX(direction: Int): Float =
        if (direction == 1) -OFF_VIEWPORT else landscapeView.stage.getRenderer().viewport.getWidth() + OFF_VIEWPORT

    fun setWalkAnimation(name: String) {
        walkAnimation = name
    }

    fun setWalkTrack(track: Int) {
        walkTrack = track
    }

    fun setWalkSpeed(speed: Float) {
        walkSpeed = speed
    }

    fun getWalkSpeed(): Float = maxSpeed

    fun setMinWalkSpeed(speed: Float) {
        minWalkSpeed = speed
    }

    fun setStepLength(length: Float) {
        stepLength = length
    }

    fun setWalkScale(scale: Float) {
        walkScale = scale
    }

    fun setWalkSpeedFactor(f: Float) {
        speedScale = f
    }

    fun setSpeedProvider(p: (String, Float) -> Float) {
        motion.speedProvider = p
    }

    fun setMovingEnabled(enabled: Boolean) {
        motion.setEnabled(enabled)
    }

    fun setInertia(i: Inertia) {
        inertia = i
    }

    val maxSpeed: Float get() = walkSpeed * walkScale

    /** The walking speed of a clip at a progress 0..1 of it: the full speed for the walk clips. */
    open fun getAnimationSpeed(name: String, progress: Float): Float = when (name) {
        walkAnimation -> maxSpeed * speedScale
        RUN -> maxSpeed * speedScale * 2f
        else -> 0f
    }

    /** The length of a clip. */
    open fun getAnimationDuration(animName: String): Float =
        spineObject.stateData.duration(animName)

    /** The time a clip takes to cover the distance at the speed; the clip length when speed <= 0. */
    fun animationDuration(name: String, speed: Float, distance: Float): Float =
        if (speed <= 0f) getAnimationDuration(name) else distance / speed

    fun getMotion(): Motion = motion

    /** True while the actor runs (walks in the run gait). */
    val isRunning: Boolean get() = motion.isWalking && motion.getMode() == RUN

    fun makeWalk(): AnimationEventState = MoveAction(HOME_POINT)

    /** The innermost running village script, the one a pair scene casts. */
    val currentScript: GrandpaScript?
        get() = innerScripts.lastOrNull { it.isRunning } ?: script as? GrandpaScript

    /**
     * Replaces the running script with this one and starts it, at the walking gait; onFinish runs
     * at its end.
     */
    fun runScript(s: Continuation, onFinish: (() -> Unit)? = null) {
        val old = script
        script = null
        old?.cancel()
        motion.setGait(WALK)
        script = s
        scriptFinish = onFinish
        innerScripts.clear()
        when (s) {
            is GrandpaScript -> s.attachActor(this)
            is actions.ActionWrapper -> s.attach(this)
        }
        s.onFinishSignal.add { if (script === s) endScript(s) }
        if (s is AnimationEventState) s.enter(null) else s.start()
    }

    private fun endScript(s: Continuation) {
        script = null
        innerScripts.clear()
        scriptFinish?.let {
            scriptFinish = null
            it()
        }
        onScriptEnd(s)
    }

    /**
     * Called when the top-level script ends: its state is dropped (a place state whose script asked
     * for it hides the actor) and the next state runs.
     */
    protected open fun onScriptEnd(s: Continuation) {
        val state = runningState ?: return
        runningState = null
        if (state is SpineActorState && s is GrandpaScript && s.removeActorOnEnd) isVisible = false
        states.remove(state)
        startTopState()
    }

    /** Makes a script that runs inside another one the actor's current script. */
    fun enterScript(s: Continuation) {
        if (s is GrandpaScript) {
            s.attachActor(this)
            innerScripts.add(s)
        }
    }

    fun leaveScript(s: Continuation?) {
        innerScripts.remove(s)
    }

    /** Adds a state. The top-priority state runs; a newer one of equal priority replaces it. */
    fun add(state: ActorState) {
        states.add(state)
        if (state.autoStart || runningState == null || state.priority >= checkNotNull(runningState).priority) {
            if (stateDelay <= 0f) startState(state)
        }
    }

    /** Adds a village script as a state of its priority. */
    fun add(s: GrandpaScript) = add(ScriptState(s))

    /** Drops the states; the running script goes on. */
    fun clear() {
        states.clear()
    }

    /** Drops the prop or child named id; nothing happens when there is none. */
    open fun removeActor(id: String) {
        children.firstOrNull { it.name == id }?.let { removeChild(it) }
    }

    /** Postpones the start of the states by the seconds. */
    fun setDelay(seconds: Int) {
        stateDelay = seconds.toFloat()
    }

    fun unlock() {
        locked = false
    }

    fun isLocked(): Boolean = locked

    private fun startTopState() {
        if (stateDelay > 0f) return
        states.maxByOrNull { it.priority }?.let { startState(it) }
    }

    private fun startState(state: ActorState) {
        val previous = runningState
        if (previous?.popState != null) states.remove(previous)
        runningState = state
        val s = state.start(this) ?: return
        runScript(s)
        runningState = state
    }

    /** One frame: the skeleton, the walk, the script, and the delayed sounds. */
    open fun tick(ms: Long) {
        val dt = ms / 1000f
        if (spineObject.isLoaded && spineObject.isPlaying) spineObject.update(dt)
        motion.update(dt)
        script?.update(dt)
        sounds.tick(ms)
        if (stateDelay > 0f) {
            stateDelay -= dt
            if (stateDelay <= 0f && runningState == null) startTopState()
        }
    }

    enum class Inertia { NORMAL, NO_INERTIA }

    /**
     * The walker. It walks the actor to a point at the gait's speed with the walk clip on the walk
     * track, and otherwise moves it by the velocity that an action drives. The speed of a clip
     * comes from the speed provider, or from the actor when the provider gives NaN.
     */
    inner class Motion {
        var speedProvider: ((String, Float) -> Float)? = null
        var velocity = Vector3(0f, 0f, 0f)
        private var gait = WALK
        private var enabled = true
        private var target: Vector2? = null
        private var walkTime = 0f
        private var current = 0f
        private var driven = false
        var isWalking = false
            private set

        /** The configured walking speed. */
        val walkSpeed: Float get() = maxSpeed

        /** The speed factor that scales the walk. */
        val baseSpeed: Float get() = speedScale

        /** The current speed. */
        @get:JvmName("speedValue")
        val speed: Float get() = current

        fun getSpeed(): Float = current
        fun walkSpeed(): Float = current
        fun baseSpeed(): Float = maxSpeed
        fun rate(): Float = RATE
        fun getDuration(): Float = RATE
        fun velocity(): Vector3 = velocity
        fun getMode(): String = gait

        fun setGait(g: String) {
            gait = g
        }

        /** Turns the moving by velocity on or off; walks go on. */
        fun setEnabled(e: Boolean) {
            enabled = e
        }

        fun setWalkScale(s: Float) = this@SpineActor.setWalkScale(s)

        fun setSpeedFunction(f: (String, Float) -> Float) {
            speedProvider = f
        }

        fun animations(): List<String> = getAnimationNames()
        fun currentAnimationNames(): List<String> = getAnimationNames()

        /** The actor's own clip for the gait. */
        fun ownWalkAnimation(): String = if (gait == RUN) RUN else walkAnimation

        /** The walk clip of the gait, as the running scene picks it. */
        fun walkAnimation(): String {
            val scene = currentScript as? GrandpaState ?: return ownWalkAnimation()
            val t = target ?: return ownWalkAnimation()
            return scene.pickWalkAnimation(abs(t.values[1] - worldZ), t.values[0] < worldX == (direction == 2))
        }

        /** The x the actor walks to; null when it stands. */
        fun targetX(): Float? = target?.values?.get(0)

        /** Moves the velocity toward the target velocity (x, z) at the rate. */
        fun approach(v: Vector2, rate: Float, dt: Float) {
            val k = 1f - exp(-rate * dt)
            velocity.array[0] += (v.values[0] - velocity.array[0]) * k
            velocity.array[2] += (v.values[1] - velocity.array[2]) * k
            driven = true
        }

        fun move(v: Vector2, rate: Float, dt: Float) = approach(v, rate, dt)

        /** Walks to the point; the walk takes over from any moving by velocity. */
        fun walkTo(destination: Vector2, walkGait: String?) {
            if (walkGait != null) gait = walkGait
            velocity = Vector3(0f, 0f, 0f)
            target = destination
            walkTime = 0f
            isWalking = true
            val before = getAnimationNames()[0]
            (currentScript as? GrandpaState)?.transitionAnimations(before, walkAnimation())
                ?.forEach { spineObject.setAnimation(0, it, false, true) }
            val dx = destination.values[0] - worldX
            if (dx != 0f) direction = if (dx < 0f) 1 else 2
        }

        fun stop() {
            if (!isWalking) return
            isWalking = false
            target = null
            current = 0f
            spineObject.state.clearTrack(walkTrack)
        }

        internal fun update(dt: Float) {
            val t = target
            if (!isWalking || t == null) {
                // Moving by velocity lasts only while an action drives it: with no approach since
                // the last update, the velocity drops to 0.
                if (!driven) velocity = Vector3(0f, 0f, 0f)
                driven = false
                if (enabled) {
                    worldX += velocity.array[0] * dt
                    worldZ += velocity.array[2] * dt
                }
                current = clipSpeed(getAnimationNames().getOrElse(0) { "" }, 0f).takeIf { !it.isNaN() } ?: 0f
                return
            }
            val anim = walkAnimation()
            if (spineObject.state.getCurrent(walkTrack)?.animationName != anim) spineObject.setAnimation(walkTrack, anim, true)
            walkTime += dt
            val ramp = if (inertia == Inertia.NO_INERTIA) 1f else (walkTime / RAMP_SECONDS).coerceAtMost(1f)
            val s = clipSpeed(anim, ramp)
            current = if (s.isNaN() || s <= 0f) maxOf(minWalkSpeed, maxSpeed) else s
            val dx = t.values[0] - worldX
            val dz = t.values[1] - worldZ
            val dist = kotlin.math.sqrt(dx * dx + dz * dz)
            val step = current * dt
            if (dist <= step) {
                worldX = t.values[0]
                worldZ = t.values[1]
                stop()
                return
            }
            worldX += dx / dist * step
            worldZ += dz / dist * step
        }

        /** The provider is asked only while a clip plays on track 0. */
        private fun clipSpeed(anim: String, progress: Float): Float {
            val playing = spineObject.state.getCurrent(0) != null
            val provided = speedProvider?.takeIf { playing }?.invoke(anim, speedScale) ?: Float.NaN
            return if (!provided.isNaN()) provided else getAnimationSpeed(anim, progress)
        }
    }

    /** A village script added as a state. */
    private class ScriptState(private val s: GrandpaScript) : ActorState() {
        init {
            priority = s.priority
        }

        override fun createScript(actor: SpineActor): Continuation = s
    }

    companion object {
        const val TRACKS = 4
        const val WALK = "walk"
        const val RUN = "run"
        private const val HOME_POINT = 2
        private const val OFF_VIEWPORT = 100f
        private const val RATE = 6f
        private const val RAMP_SECONDS = 0.5f
    }
}
