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

    /** After a script of her own, even a cancelled one, she goes in, unless she is gone. */
    override fun doScriptFinish(script: Continuation) {
        if (!isDisposed) goHome()
    }
}
