/*
 * Runs the pig-sledding scene along one fixed route and then ends. onLoad adds the sled actor to
 * the layer once it has loaded and queues its idle, wave and idle loop. onStart builds the route,
 * starts the actor just off the left or right screen edge at random, and attaches the sled to the
 * pig. buildTimeline only adds FinishAction.
 */
package app.scene

import actions.FinishAction
import actions.MoveAction
import color.ColorTransforms
import geom.Vector2
import spine.SpineActor
import rs.lib.mp.spine.SpineObject

class PigSleddingScene : GrandpaState("grandpa_pig_sledding") {
    private val walkAnims = arrayOf("sled/walk")
    private val startPoints = arrayOf(24, 22)

    override fun onLoad() {
        super.onLoad()

        val sled = getView().getSledNode()
        sled.whenLoaded { setupSled(sled) }
    }

    private fun setupSled(sled: SpineActor) {
        // The sled may finish loading after the view is gone; nothing is added then.
        if (getView().isDisposed) return

        getView().getLayer().addChild(sled)
        val sledSpine = getSled()
        sledSpine.setPlaying(true)
        // The first call passes false as the last argument and the later ones true; with the two
        // calls below, the track runs idle three times, then a wave, then idle looping.
        for (i in 0 until 3) {
            sledSpine.setAnimation(0, "sled/idle", false, i > 0)
        }
        sledSpine.setAnimation(0, "sled/wave", false, true)
        sledSpine.setAnimation(0, "sled/idle", true, true)
    }

    override fun pickWalkAnimation(dir: Float, isBack: Boolean): String {
        return walkAnims[0]
    }

    override fun onDispose() {
        super.onDispose()
        getCharacter().removeAttachment("pig", "sled")
    }

    override fun onStart() {
        setRoute(getView().getNavigator().buildPath(listOf(*arrayOf(24, 5, 0, 23, 1, 21, 22))))
        // Only sled/walk gets a speed, the armature walk speed; any other animation yields NaN.
        getArmature().setSpeedProvider { walkAnim: String, dir: Float -> getSpeedFor(walkAnim, dir) }
        placeActor()
        // 0 starts at the left screen edge heading for node 24, and 1 at the right edge heading
        // for node 22, the route's two ends.
        val startType = getRandom().nextInt(2)
        when (startType) {
            0 -> {
                val offset = Vector2(0f, 0f)
                // The offset stays the same on every pass; each pass reprojects world Z and sets
                // screen X from it.
                for (i in 0 until 5) {
                    val wpos = Vector2(getActor().worldX, getActor().worldZ)
                    val lpos = locations().project(wpos)
                    getActor().setWorldZ(lpos.toArray()[1])
                    val screenPoint = getContainer().globalToLocal(offset)
                    getActor().setScreenX(screenPoint.toArray()[0])
                }
                // Then moved 35 world units in negative X; the right-edge case moves +35.
                getActor().setWorldX(getActor().worldX - 35f)
                setDirection(2)
                addAction(MoveAction(startPoints.first(), Vector2(100, 0), true))
            }
            1 -> {
                val offset = Vector2(getRenderer().getScreen().bounds.getWidth(), 0f)
                for (i in 0 until 5) {
                    val wpos = Vector2(getActor().worldX, getActor().worldZ)
                    val lpos = locations().project(wpos)
                    getActor().setWorldZ(lpos.toArray()[1])
                    val screenPoint = getContainer().globalToLocal(offset)
                    getActor().setScreenX(screenPoint.toArray()[0])
                }
                getActor().setWorldX(getActor().worldX + 35f)
                setDirection(1)
                addAction(MoveAction(startPoints.last(), Vector2(-100, 0), true))
            }
            else -> {
                throw Exception("Unknown start type: $startType")
            }
        }

        getCharacter().addAttachment("sled", "sled", 1f, 1f, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")

        getMainSpineObject().setSlotColorTransform("wite", ColorTransforms.tint(1f))
        getMainSpineObject().setUseCulling(false)
    }

    private fun getSpeedFor(walkAnim: String, dir: Float): Float {
        return when (walkAnim) {
            walkAnims[0] -> getArmature().getWalkSpeed()
            else -> Float.NaN
        }
    }

    private fun getSled(): SpineObject {
        return getView().getSledNode().getSpineObject()
    }

    override fun buildTimeline() {
        addAction(FinishAction())
    }
}
