/*
 * Lets a village place act as a move target, reading its position on each call.
 */
package script

import actions.MoveTarget
import geom.Vector2
import village.Place

class PlaceTarget(private val place: Place) : MoveTarget {
    override fun position(): Vector2 = place.position
}
