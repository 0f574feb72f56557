// Stand-in for the host engine's easing helpers (render).
package render

object Easing {
    /** 0 until start, 1 from end on, linear between. */
    fun fadeIn(t: Float, end: Float, start: Float): Float {
        if (end == start) return if (t >= end) 1f else 0f
        return ((t - start) / (end - start)).coerceIn(0f, 1f)
    }
}
