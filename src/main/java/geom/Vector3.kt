package geom

/** A velocity or a world position: x, vertical, z. The array is written in place. */
class Vector3(x: Float, y: Float, z: Float) {
    val array: FloatArray = floatArrayOf(x, y, z)

    fun array(): FloatArray = array
}
