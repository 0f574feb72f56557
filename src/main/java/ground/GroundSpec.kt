package ground

/** A ground lane: levelZ is its depth, y the depth that walkers keep on it. */
class GroundSpec(val type: GroundType, private val levelZ: Float, private val y: Float) {
    enum class GroundType { ROAD, TREE, BACKYARD }

    fun getLevelZ(): Float = levelZ

    fun getY(): Float = y
}
