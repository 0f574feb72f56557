package layout

import geom.Vector2
import kotlin.math.abs

/** Holds the village points by id and the ground depths that positions snap to. */
class LandscapeState(private val points: Map<Int, LandscapePoint>, private val levels: List<Float>) {
    fun getPoint(i: Int): LandscapePoint = points.getValue(i)

    fun byId(i: Int): LandscapePoint = getPoint(i)

    /** The path of point i starts at that point. */
    fun getPath(i: Int): LandscapePath = LandscapePath(listOf(getPoint(i).position))

    /** The path runs through the points' positions in the order of ids. */
    fun buildPath(ids: List<Int>): LandscapePath = LandscapePath(ids.map { getPoint(it).position })

    /**
     * Keeps x and moves z onto the nearest ground depth, so projecting twice gives the same
     * point.
     */
    fun project(xz: Vector2): Vector2 {
        val z = xz.values[1]
        return Vector2(xz.x, levels.minBy { abs(it - z) })
    }
}
