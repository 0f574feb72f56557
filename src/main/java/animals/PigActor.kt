package animals

import scenery.LandscapeView
import spine.SpineActor

/** The pig. It starts hidden. */
class PigActor(view: LandscapeView) : SpineActor(view) {
    init {
        name = "pig"
        isVisible = false
        setAnimationName("idle")
    }
}
