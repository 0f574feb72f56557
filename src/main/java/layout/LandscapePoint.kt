package layout

import geom.Vector2

/** A numbered point of the village has its world (x, z) as position. */
class LandscapePoint(val id: Int, @JvmField val position: Vector2) {
    fun getPosition(): Vector2 = position

    fun point(): Vector2 = position
}
