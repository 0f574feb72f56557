package character

import actions.ActionWrapper
import actions.EndActionState
import actions.MoveAction
import actions.StopWalkAction
import app.scene.GrandpaState
import rs.core.event.Signal
import rs.lib.mp.pixi.RsMotionEvent
import scenery.LandscapeView
import script.Continuation
import village.GrandpaScript
import village.SpineTracks
import kotlin.random.Random

/**
 * An actor that lives in the house: it plays scripts, walks home and goes in through the door,
 * stays in for a pause and comes out again through the door. It also keeps its looks, the items it
 * carries and its activity slot.
 */
abstract class ActorBase(view: LandscapeView) : BehaviorHost(view) {
    val props = Props(this)
    val interactions = InteractionController()
    val obstacles = mutableListOf<Any>()
    val onTap = Signal<RsMotionEvent>()
    var isHome = false
        private set

    /** In the house: from going in until leaving through the door again. */
    var isIndoors = false
        private set
    var isInHurry = false
    private var pauseRange = LongRange(20_000L, 60_000L)
    private var homeTime = -1f
    private var homeLeft = 0f
    var skinName: String? = null
    val skinVariants = arrayOf("", "")

    /** The active skeleton id; null is the default skeleton. */
    var skeleton: String? = null
    private var activityId: String? = null
    private var dogScene: Any? = null

    val heldItem: String? get() = props.heldItem

    fun hasItem(name: String): Boolean = props.hasItem(name)
    fun releaseItem() = props.releaseItem()

    /** The pause at home, in ms. */
    fun setPauseRange(range: LongRange) {
        pauseRange = range
    }

    /** Plays a scene: attaches and starts it. Its entrance is the scene's own. */
    fun play(script: GrandpaState) = runScript(script)

    /** The actor's own end handling comes first; a state still waiting then takes over. */
    override fun onScriptEnd(s: Continuation) {
        doScriptFinish((s as? ActionWrapper)?.inner() ?: s)
        super.onScriptEnd(s)
    }

    open fun doScriptFinish(script: Continuation) {}

    /** Stops what the actor was doing on its own. */
    fun resetActions() = getMotion().stop()

    open fun createHomeInBehavior(): BehaviorHost.Behavior = BehaviorHost.DefaultBehavior()

    /** The (actor clip, door clip) pair for leaving home in variant i. */
    open fun getHomeOutAnimations(variant: Int): Pair<String, String> = Pair("home_out", "open_home_out")

    /**
     * Walks to the door and goes in; at home the actor stays for the pause, then resumes. An actor
     * still indoors stays home and only starts its pause again.
     */
    fun goHome() {
        if (isIndoors) {
            startPause()
            return
        }
        val home = GrandpaScript("go_home")
        home.add(MoveAction(HOME_POINT))
        home.add(StopWalkAction())
        home.add(createHomeInBehavior())
        home.add(EndActionState())
        runScript(home)
    }

    override fun enterHome() {
        isHome = true
        isIndoors = true
        isVisible = false
        props.undress()
        getMotion().stop()
    }

    private fun startPause() {
        homeLeft = Random.nextLong(pauseRange.first, pauseRange.last + 1) / 1000f
        homeTime = 0f
    }

    /** Shows the actor out of doors, where it was put. */
    fun placeOutdoors() {
        isHome = false
        isIndoors = false
        homeTime = -1f
        isVisible = true
    }

    /** At the home point, hidden. */
    fun placeAtHome() {
        setWorldPositionXZ(lifePart.landscapeState.getPoint(HOME_POINT).position)
        isVisible = false
    }

    /** Leaves home at the door with the (actor clip, door clip) pair. */
    fun leaveHome(animations: Pair<String, String>) {
        isHome = false
        isIndoors = false
        homeTime = -1f
        setWorldPositionXZ(lifePart.landscapeState.getPoint(HOME_POINT).position)
        isVisible = true
        val entry = SpineTracks.play(spine, 0, animations.first)
        val doorEntry = lifePart.doorController.play(animations.second, timeScale)
        if (entry != null && doorEntry != null) trackPairs.add(Pair(entry, doorEntry))
    }

    open fun doResume(elapsed: Float) {}

    override fun tick(ms: Long) {
        super.tick(ms)
        if (homeTime < 0f) return
        homeTime += ms / 1000f
        if (homeTime >= homeLeft) {
            val away = homeTime
            homeTime = -1f
            isHome = false
            doResume(away)
        }
    }

    open fun doSkinSetup() {}

    /** The prefix of the turn clips. */
    fun getRotationAnim(): String = "rotation"

    fun refreshAppearance() = doSkinSetup()

    fun startEvent(id: String) {
        activityId = id
    }

    fun getActivityId(): String? = activityId

    fun isAvailableFor(id: String): Boolean = activityId == null || activityId == id

    fun release() {
        activityId = null
    }

    fun setDogScene(scene: Any?) {
        dogScene = scene
    }

    fun getDogScene(): Any? = dogScene

    companion object {
        /** The door. */
        const val HOME_POINT = 2
    }
}
