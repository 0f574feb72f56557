package village

import geom.Vector2

/** A spot in the village with an id. */
class Place(private val id: String, val position: Vector2) {
    fun id(): String = id
}
