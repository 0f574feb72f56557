package partner

import character.ActorBase
import scenery.LandscapeView

/** Grandma. */
class PartnerWorld(view: LandscapeView) : ActorBase(view) {
    init {
        name = "grandma"
        setAssetDir("grandma")
        setSkeletonName("grandma")
        setSkeletonFiles(arrayOf("grandma.skel"))
        setWalkAnimation("walk")
    }
}
