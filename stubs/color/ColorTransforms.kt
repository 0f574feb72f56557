// Stand-in for the host engine's colour transform helpers (color): a transform is a FloatArray(8),
// the RGBA multipliers then the RGBA offsets.
package color

import math.Rgba

object ColorTransforms {
    fun identity(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    /** Alpha multiplier a; 0 hides. */
    fun alpha(a: Float): FloatArray = floatArrayOf(1f, 1f, 1f, a, 0f, 0f, 0f, 0f)

    /** Same layout as alpha: v is the alpha multiplier. */
    fun tint(v: Float): FloatArray = alpha(v)

    fun copy(ct: FloatArray): FloatArray = ct.copyOf()

    fun copy(src: FloatArray, dst: FloatArray) {
        src.copyInto(dst, 0, 0, 8)
    }

    /** A new transform whose multipliers are ct's times r, g, b, a; the offsets are ct's. */
    fun multiply(ct: FloatArray, rgba: Rgba): FloatArray {
        val result = ct.copyOf()
        val v = rgba.getValues()
        for (i in 0 until 4) {
            result[i] = ct[i] * v[i]
        }
        return result
    }

    /** In place: moves the RGB multipliers toward rgb (0xRRGGBB) / 255 by amount (1 = all the way). */
    fun applyTint(ct: FloatArray, rgb: Int, amount: Float) {
        val target = floatArrayOf(
            (rgb shr 16 and 0xFF) / 255f,
            (rgb shr 8 and 0xFF) / 255f,
            (rgb and 0xFF) / 255f,
        )
        for (i in 0 until 3) {
            ct[i] += (target[i] - ct[i]) * amount
        }
    }
}
