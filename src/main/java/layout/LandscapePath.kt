package layout

import geom.Vector2

/** The points are world (x, z) positions in walking order. */
class LandscapePath(val points: List<Vector2>) {
    fun getStart(): Vector2 = points[0]
}
