package geom

import kotlin.math.cos
import kotlin.math.sin

/**
 * A 2-D point or offset: world x and z, or screen x and y. The one array [x, y] is reached under
 * several names, and writes through it are meant. Every operation returns a new vector.
 */
class Vector2(x: Float, y: Float) {
    val values: FloatArray = floatArrayOf(x, y)
    val array: FloatArray get() = values
    val data: FloatArray get() = values
    val x: Float get() = values[0]

    constructor(x: Float) : this(x, 0f)
    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())
    constructor(v: Vector2) : this(v.values[0], v.values[1])

    fun values(): FloatArray = values
    fun toArray(): FloatArray = values
    fun coords(): FloatArray = values
    fun getCoords(): FloatArray = values

    fun add(v: Vector2): Vector2 = Vector2(values[0] + v.values[0], values[1] + v.values[1])
    fun minus(v: Vector2): Vector2 = Vector2(values[0] - v.values[0], values[1] - v.values[1])
    fun times(f: Float): Vector2 = Vector2(values[0] * f, values[1] * f)

    /** Rotates by deg degrees. */
    fun rotate(deg: Float): Vector2 {
        val r = Math.toRadians(deg.toDouble())
        val c = cos(r).toFloat()
        val s = sin(r).toFloat()
        return Vector2(values[0] * c - values[1] * s, values[0] * s + values[1] * c)
    }

    override fun toString(): String = "(${values[0]}, ${values[1]})"
}
