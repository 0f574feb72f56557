package village

import spine.SpineActor

/** The bench by the house; its seat is layout point 34. */
class Bench {
    /** The seat x offset from point 34: grandpa sits left, grandma right, anyone else in the middle. */
    fun getOffset(actor: SpineActor): Float = when (actor.name) {
        "grandpa" -> -30f
        "grandma" -> 30f
        else -> 0f
    }
}
