// Stand-in for the host engine's RGBA colour value (math).
package math

class Rgba(r: Float, g: Float, b: Float, a: Float) {
    private val values = floatArrayOf(r, g, b, a)

    /** [r, g, b, a]. */
    fun getValues(): FloatArray = values
}
