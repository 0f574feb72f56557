package app.scene

import actions.AnimationAction
import actions.AnimationEventState
import actions.MoveTarget
import actions.SetPoseAction
import character.ActorBase
import character.BehaviorHost
import character.InteractionController
import character.Props
import core.Seeds
import events.EventHub
import geom.Vector2
import landscape.LandscapeContext
import landscape.Weather
import layout.LandscapePath
import layout.LandscapeState
import math.MathUtil
import mood.GrandpaAnimations
import mood.Needs
import motion.Pose
import physics.Physics
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineSkeleton
import scenery.LandscapeView
import sound.SoundPlayer
import spine.SpineActor
import village.GrandpaScript
import village.VillageLandscape
import village.VillageLifePart
import kotlin.math.abs
import kotlin.random.Random

typealias GrandpaBaseScene = GrandpaState

/** A scene tag: a sticky event that stays posted until it is removed. */
class Marker(name: String) : EventHub.Event(name, null, sticky = true)

/**
 * The base of grandpa's scenes. Start runs onLoad, onStart and registerListeners; each tick runs
 * onUpdate; whenever the queue is idle buildTimeline queues the next step or the closing; the end
 * runs unregisterListeners and onDispose. Each hook group has one canonical hook that the base
 * calls; the other names of the group chain on to it.
 */
open class GrandpaState(id: String) : GrandpaScript(id) {
    val randomSource: Random = Random(Seeds.next())
    var isLogging = false
    private var behaviorIndex = 0
    private var idleSpeed = Float.NaN
    private var transitionBlend = 0.2f
    private var pathTargets: LandscapePath? = null
    private val offset = Vector2(0f, 0f)
    private var distance = 0f
    private var lastX = Float.NaN
    private val walkRequests = mutableListOf<WalkRequest>()
    private val loadedActors = mutableListOf<SpineActor>()

    // The lifecycle the base drives.
    override fun doStart() {
        onLoad()
        onStart()
        registerListeners()
    }

    override fun doThink() = buildTimeline()

    override fun update(dt: Float) {
        if (!isRunning) return
        if (!lastX.isNaN()) distance += abs(actor.worldX - lastX)
        lastX = actor.worldX
        onUpdate((dt * 1000).toLong())
        checkWalkRequests()
        super.update(dt)
    }

    override fun doFinish() {
        unregisterListeners()
        onDispose()
        loadedActors.forEach { it.dispose() }
        walk.setEnabled(true)
    }

    // Loading: once, before start.
    open fun onLoad() = onShow()
    open fun onShow() = onLoaded()
    open fun onLoaded() = createActors()
    open fun createActors() = createFirewood()
    open fun createFirewood() = onEnter()
    open fun onEnter() {}

    // Starting: the walk-in and the subscriptions.
    open fun onStart() = setup()
    open fun setup() = onSceneStart()
    open fun onSceneStart() = queueTreeActions()
    open fun queueTreeActions() {}

    open fun registerListeners() {}
    open fun unregisterListeners() {}

    // Thinking: the queue is idle; queue the next step or the closing.
    open fun buildTimeline() = chooseActions()
    open fun chooseActions() = selectNextAction()
    open fun selectNextAction() = createTasks()
    open fun createTasks() = onBegin()
    open fun onBegin() {}

    // Every tick, in ms. The last link steps the physics world.
    open fun onUpdate(dt: Long) = onTick(dt)
    open fun onTick(dt: Long) = updateFade(dt)
    open fun updateFade(dt: Long) = updatePhysics(dt)
    open fun updatePhysics(dt: Long) = Physics.getSystem().getWorld().step(dt / 1000f)

    // Disposing: once, at the end or on cancel.
    open fun onDispose() = onDetach()
    open fun onDetach() = onDisposeScene()
    open fun onDisposeScene() = onPause()
    open fun onPause() = onExit()
    open fun onExit() = disposeActors()
    open fun disposeActors() {}

    /** The mix time from one clip to the next on track 0. */
    open fun getTransitionTime(cur: String, next: String): Float = transitionDuration(cur, next)
    open fun transitionDuration(cur: String, next: String): Float = getMixDuration(cur, next)
    open fun getMixDuration(cur: String, next: String): Float = getTransitionDuration(cur, next)
    open fun getTransitionDuration(cur: String, next: String): Float = transitionBlend

    /** The turn clip that leaves the clip when turning; null for none. */
    open fun resolveWalkAnim(walkAnim: String, turn: Boolean): String? = mapWalkAnimation(walkAnim, turn)
    open fun mapWalkAnimation(walkAnim: String, backDirection: Boolean): String? = getWalkAnimOverride(walkAnim, backDirection)
    open fun getWalkAnimOverride(walkAnim: String, atStart: Boolean): String? = getTurnAnimation(walkAnim, atStart)
    open fun getTurnAnimation(walkAnim: String, leftSide: Boolean): String? = null

    /** The walk clip for a heading; the actor's own by default. */
    open fun pickWalkAnimation(angle: Float, backDirection: Boolean): String = walk.ownWalkAnimation()

    /** The turn clips played between two clips; none by default. */
    open fun transitionAnimations(cur: String, next: String): Array<String>? = null

    /** The time scale of a clip on a track; NaN leaves it. Non-walk clips take the idle speed. */
    open fun getSpeedFor(track: Int, animationName: String): Float =
        if (animationName == walk.ownWalkAnimation()) Float.NaN else idleSpeed

    open fun homeOutAnimations(variant: Int): Pair<String, String> = (actor as ActorBase).getHomeOutAnimations(variant)

    open fun isBlockedAnimation(baseAnim: String): Boolean = false
    open fun canPlayBaseAnim(baseAnim: String): Boolean = true
    override fun isInterruptible(baseAnim: String): Boolean = canPlayBaseAnim(baseAnim) && !isBlockedAnimation(baseAnim)

    open fun onWalkRequest(data: WalkRequest) {}

    /** Asks for onWalkRequest when the named actor walks within the radius. */
    fun requestWalk(r: WalkRequest) {
        walkRequests.add(r)
    }

    private fun checkWalkRequests() {
        for (r in walkRequests.toList()) {
            val other = villageLife.content.children.firstOrNull { it.name == r.name } as? SpineActor ?: continue
            if (other.getMotion().isWalking && abs(other.worldX - actor.worldX) <= r.radius) {
                walkRequests.remove(r)
                r.setActor(other)
                onWalkRequest(r)
            }
        }
    }

    // Mode flags.
    fun hasFlag(f: Int): Boolean = isBusy(f)
    fun hasCompleted(f: Int): Boolean = hasFlag(f)

    // Time.
    fun elapsedTime(): Float = elapsed
    fun getElapsedTime(): Float = elapsed
    fun getStateTime(): Float = elapsed
    val idleTime: Float get() = elapsed

    // Randoms: one per scene.
    fun getRandom(): Random = randomSource
    fun rng(): Random = randomSource
    fun random(): Random = randomSource
    fun randomizer(): Random = randomSource

    // Facing.
    val direction: Int get() = actor.direction

    fun setDirection(d: Int) = actor.setDirection(d)

    /** -1 when facing left, +1 when facing right. */
    fun moveDirection(): Int = MathUtil.directionSign(direction)

    // Placement.
    var position: Vector2
        get() = actor.worldPositionXZ
        set(value) = actor.setWorldPositionXZ(value)

    fun position(): Vector2 = position

    /** Shows the actor at the spot plus the offset, out of doors and standing. */
    fun placeAt(spot: Int, offset: Vector2 = Vector2(0f, 0f)) {
        (actor as? ActorBase)?.placeOutdoors()
        walk.stop()
        position = pointPosition(spot).add(offset)
    }

    /** Leaves home through the door with entrance variant i when at home; else stops walking. */
    fun placeAtStart(homeOut: Int = 0) {
        val a = actor as? ActorBase
        if (a != null && a.isIndoors) a.leaveHome(homeOutAnimations(homeOut)) else walk.stop()
    }

    /** Queues the entrance: it leaves home through the door when the queue reaches it. */
    fun clearActions() = addCallback { placeAtStart() }
    fun enqueueEnter() = clearActions()
    fun addDefaults() = placeAtStart()
    fun resetPosition(homeOut: Int = 0) = placeAtStart(homeOut)
    fun placeActor() = placeAtStart()
    fun stopMoving() = placeAtStart()

    fun setPathTargets(p: LandscapePath) {
        pathTargets = p
    }

    fun setRoute(p: LandscapePath) = setPathTargets(p)

    /** The index of the route point nearest in x to where the actor walks. */
    val targetIndex: Int
        get() {
            val points = pathTargets?.points ?: return 0
            val x = walk.targetX() ?: actor.worldX
            return points.indices.minByOrNull { abs(points[it].values[0] - x) } ?: 0
        }

    fun positionOffset(): Vector2 = offset

    // Queue helpers.
    val actionQueue get() = controller

    @JvmName("actionQueueOf")
    fun getActionQueue() = controller
    fun getTaskQueue() = controller
    fun scriptRunner() = controller
    fun getFirstActionOrNull(): AnimationEventState? = controller.firstOrNull()

    fun addTask(a: AnimationEventState) = addAction(a)

    /** Picks the behaviour that the closing row plays: 0 the actor's own home-in, else the base one. */
    fun selectBehavior(i: Int) {
        behaviorIndex = i
    }

    fun createDefaultAction(): BehaviorHost.Behavior =
        if (behaviorIndex == 0) (actor as ActorBase).createHomeInBehavior() else BehaviorHost.DefaultBehavior()

    val homeAction get() = createDefaultAction()
    val grandmaAction get() = createDefaultAction()
    fun createExitAction() = createDefaultAction()
    fun createLeaveAction() = createDefaultAction()
    fun createReturnTask() = createDefaultAction()
    fun createJoyAction() = createDefaultAction()

    /** The door. */
    val home = object : MoveTarget {
        override fun position(): Vector2 = pointPosition(ActorBase.HOME_POINT)
    }

    /** Loads an extra actor from grandpa's assets into the village; it goes with the scene. */
    fun loadSpineActor(name: String, anim: String, scale: Float, onLoaded: ((SpineActor) -> Unit)? = null): SpineActor {
        val a = SpineActor(getLandscapeView())
        a.name = name
        a.setAssetDir("grandpa")
        a.setSkeletonFiles(arrayOf("$name.skel"))
        a.setAnimationName(anim)
        a.setScale(scale)
        container().addChild(a)
        loadedActors.add(a)
        a.loadAsync(onLoaded)
        return a
    }

    fun setBack(name: String, anim: String, scale: Float) = loadSpineActor(name, anim, scale)

    /** The request's payload; no responder reads it. */
    val interactionTarget: Int = 0

    fun enableWaterLogging(on: Boolean) {
        isLogging = on
    }

    fun setIdleSpeed(f: Float) {
        idleSpeed = f
    }

    fun setTransitionBlend(f: Float) {
        transitionBlend = f
    }

    /** Meters walked in x during the scene. */
    fun getDistance(): Float = distance / 100f

    fun prepareScene() = grandpa.resetPose()

    /** Sets the village's apple tree back to its idle loop. */
    fun resetTree() {
        villageLife.tree.spineObject.setAnimation(0, "idle", true)
    }

    // Accessors.
    @get:JvmName("grandpaActor")
    val grandpa: Grandpa get() = actor as Grandpa

    fun grandpa(): Grandpa = grandpa

    override fun getActor(): Grandpa = grandpa
    fun ownActor(): Grandpa = grandpa
    fun getBody(): Grandpa = grandpa
    open fun getGrandpa(): Grandpa = grandpa
    fun spineActor(): Grandpa = grandpa
    fun getArmature(): Grandpa = grandpa
    fun getSpineView(): Grandpa = grandpa

    val walk: SpineActor.Motion get() = actor.getMotion()
    val movement: SpineActor.Motion get() = walk
    fun motion(): SpineActor.Motion = walk
    fun velocity(): SpineActor.Motion = walk
    fun physics(): SpineActor.Motion = walk

    fun getSpine(): SpineObject = actor.spineObject
    fun getMainSpineObject(): SpineObject = getSpine()
    fun mainSpine(): SpineObject = getSpine()
    fun getSkeleton(): SpineSkeleton = getSpine().skeleton

    fun trackState() = getTrackState()
    fun animator() = getTrackState()
    fun getAnimator() = getTrackState()

    fun props(): Props = character
    val skins: Props get() = character
    fun getProps(): Props = character

    @JvmName("characterProps")
    fun getCharacter(): Props = character

    fun joyState() = JoyState(controller.currentType == JoyAction::class)

    @get:JvmName("eventsHub")
    val events: EventHub get() = getEvents()

    fun getEvents(): EventHub = villageLife.eventHub
    fun getEventHub(): EventHub = getEvents()
    fun eventDispatcher(): EventHub = getEvents()
    fun dispatcher(): EventHub = getEvents()
    fun eventBus(): EventHub = getEvents()

    fun soundPlayer(): SoundPlayer = getSoundPlayer()
    fun soundContext(): SoundPlayer = getSoundPlayer()

    val villageLife: VillageLifePart get() = actor.lifePart
    fun villageLife(): VillageLifePart = villageLife

    fun getLandscapeView(): LandscapeView = actor.landscapeView
    fun getView(): LandscapeView = getLandscapeView()
    fun getStageView(): LandscapeView = getLandscapeView()
    fun landscapeView(): LandscapeView = getLandscapeView()
    fun getRenderer(): Renderer = stage().getRenderer()
    fun getContext(): LandscapeContext = actor.context
    fun stage(): Stage = getLandscapeView().stage
    fun getStage(): Stage = stage()
    fun container(): Container = villageLife.content
    fun getContainer(): Container = container()
    fun landscape(): VillageLandscape = actor.landscape as VillageLandscape
    fun getLandscape(): VillageLandscape = landscape()

    fun locations(): LandscapeState = villageLife.landscapeState

    fun environment(): Weather = getContext().weather

    val mood: Needs get() = grandpa.needs
    fun getStats(): Needs = mood
    fun getSettings(): Needs = mood

    fun getObstacles(): MutableList<Any> = (actor as ActorBase).obstacles
    fun neighbors(): MutableList<Any> = getObstacles()
    fun interactions(): InteractionController = (actor as ActorBase).interactions

    class JoyState(val isPlaying: Boolean)

    /** Puts the outdoor clothing on. */
    open class PrepareAction : AnimationEventState() {
        override fun onStart() {
            (getScript().actor as ActorBase).props.dress()
            finish()
        }
    }

    class SpeakAction : PrepareAction()
    class StartAction : PrepareAction()
    class DressAction : PrepareAction()
    class JoyAction : PrepareAction()

    class StandUpAction : SetPoseAction(Pose.STAND)

    inner class TurnAction(dir: Int) : actions.TurnAction(dir)

    companion object {
        fun getPaletteSlots(): Array<String> = GrandpaAnimations.clothingSlots
    }
}
