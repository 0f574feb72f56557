package village

import rs.lib.mp.spine.SpineObject
import spine.SpineActor

/** Puts bare Spine objects into the village, each wrapped in an actor of its own. */
class SpineController(private val life: VillageLifePart) {
    fun addActor(obj: SpineObject?) {
        if (obj == null) return
        val actor = SpineActor(life.landscape.view!!, obj)
        actor.name = obj.name
        life.content.addChild(actor)
    }
}
