package poultry

import spine.SpineActor

/** One bird and the layout point it is at. */
class CountedItem(val actor: SpineActor, var point: Int) {
    fun key(): Int = point
}
