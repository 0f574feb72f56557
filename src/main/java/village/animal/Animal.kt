package village.animal

import scenery.LandscapeView
import spine.SpineActor
import village.ActorState

/** A village animal; state is the state it runs. */
open class Animal(view: LandscapeView, name: String) : SpineActor(view) {
    var state: ActorState? = null

    init {
        this.name = name
        setAnimationName("idle")
    }
}
