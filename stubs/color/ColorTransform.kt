// Stand-in for the host engine's colour transform factory (color).
package color

object ColorTransform {
    /** The alpha transform [1, 1, 1, a, 0, 0, 0, 0]. */
    fun create(a: Float): FloatArray = ColorTransforms.alpha(a)
}
