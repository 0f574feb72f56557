package math

import geom.Vector2
import kotlin.math.PI
import kotlin.math.sin

/**
 * Direction codes: 1 faces or moves left (-x), 2 faces or moves right (+x).
 */
object MathUtil {
    fun flipDirection(d: Int): Int = 3 - d
    fun opposite(d: Int): Int = flipDirection(d)
    fun flip(d: Int): Int = flipDirection(d)

    fun directionSign(d: Int): Int = if (d == 1) -1 else 1
    fun sign(d: Int): Int = directionSign(d)

    fun directionOf(s: Int): Int = if (s < 0) 1 else 2

    /** Where v lies between a and b, clamped to [0, 1]. */
    fun inverseLerp(v: Float, a: Float, b: Float): Float = ((v - a) / (b - a)).coerceIn(0f, 1f)

    /** Area under the straight ramp from p0 to p1 (x is time, y is speed): the distance covered. */
    fun integrate(p0: Vector2, p1: Vector2): Float = (p1.x - p0.x) * (p0.values[1] + p1.values[1]) / 2f

    fun interpolate(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /** 1 until start, 0 at end, linear between. */
    fun fadeOut(t: Float, end: Float, start: Float): Float = 1f - ((t - start) / (end - start)).coerceIn(0f, 1f)

    /** 0 outside [start, end]; rises to 1 half-way and falls back. */
    fun bump(start: Float, end: Float, t: Float): Float {
        if (t < start || t > end) return 0f
        return sin(PI * (t - start) / (end - start)).toFloat()
    }
}
