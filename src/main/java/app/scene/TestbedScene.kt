/*
 * Sets up a test scene at priority 1 with water logging and loads a hidden firewood Spine actor
 * into the view layer. On start it places the actor and queues behavior 2 with the default action;
 * buildTimeline adds nothing.
 */
package app.scene

import spine.SpineActor
import mood.Mood

class TestbedScene(mood: Mood) : GrandpaState("grandpa_testbed") {

    private var phase = 1

    init {
        priority = 1
        enableWaterLogging(true)
    }

    override fun buildTimeline() {
    }

    override fun onLoad() {
        super.onLoad()

        val firewood = SpineActor(getLandscapeView())
        firewood.setVisible(false)
        firewood.setName("firewood")
        firewood.setAssetDir("grandpa")
        firewood.setAtlasName("grandpa")
        firewood.setSkeletonNames(arrayOf("firewood.skel"))
        firewood.setAnimationName("animation")
        firewood.setScale(1f)
        firewood.whenLoaded { addFirewood(firewood) }
    }

    override fun onTick(millis: Long) {
        super.onTick(millis)
    }

    override fun onStart() {
        placeActor()
        startIdle()
    }

    fun startIdle() {
        selectBehavior(2)
        addAction(createDefaultAction())
    }

    private fun addFirewood(firewood: SpineActor) {
        val view = getView()
        // The firewood may load after the view is disposed; it is only added to a live view.
        if (!view.isDisposed) {
            view.getLayer().addChild(firewood)
        }
    }

}
