package village

import catstate.IdleState
import scenery.LandscapeView
import script.Continuation
import spine.SpineActor

/**
 * The cat. placeId is the id of the place it stands at; sceneTag is the tag of the pair scene it
 * is in, from the scene's start until it leaves. With nothing else to do it idles.
 */
class Cat(view: LandscapeView, name: String = "cat") : SpineActor(view) {
    var placeId: String? = null
    private var tag: String? = null

    init {
        this.name = name
        setAssetDir("cat")
        setSkeletonFiles(arrayOf("cat.skel"))
        setAnimationName("idle")
    }

    /** Standing at its place whose id is the tag. */
    fun isInScene(tag: String): Boolean = placeId == tag && !getMotion().isWalking

    fun sceneTag(): String? = tag

    /** The script it runs now. */
    fun script(): GrandpaScript? = currentScript

    fun enterScene(tag: String?) {
        this.tag = tag
    }

    fun leaveScene() {
        tag = null
    }

    override fun onScriptEnd(s: Continuation) {
        super.onScriptEnd(s)
        if (script == null) runScript(IdleState())
    }
}
