package village

import scenery.LandscapeView
import spine.SpineActor

/** The village's big tree. */
class VillageTree(view: LandscapeView) : SpineActor(view) {
    init {
        name = "tree_spn"
        setAnimationName("idle")
    }

    /** True while the tree is shown with its skeleton loaded. */
    val treeSpine: Boolean get() = isVisible && spineObject.isLoaded
}
