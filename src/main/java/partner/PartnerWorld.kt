package partner

import character.ActorBase
import scenery.LandscapeView
import script.Continuation

/** Grandma. */
class PartnerWorld(view: LandscapeView) : ActorBase(view) {
    init {
        name = "grandma"
        setAssetDir("grandma")
        setSkeletonName("grandma")
        setSkeletonFiles(arrayOf("grandma.skel"))
        setWalkAnimation("walk")
    }

    /** After a script of her own she goes in, unless it was cancelled or she is gone. */
    override fun doScriptFinish(script: Continuation) {
        if (!script.isCancelled && !isDisposed) goHome()
    }
}
