package landscape

import kotlin.math.exp

/** Shades colour transforms by the hour's light and the fog between the camera and a node. */
class LightModel(private val context: LandscapeContext) {
    /**
     * Fills the RGB multipliers and offsets of ct, a colour transform of RGBA multipliers then
     * RGBA offsets; alpha is left alone. The multipliers are 1 by day and 0.45 in the dark, except
     * for the "light" material, which keeps 1. The offsets are the fog, 1 − exp(−density · d /
     * 1000) for d metres.
     */
    fun applyShading(ct: FloatArray, distanceMeters: Float, material: String) {
        val level = if (context.dayState.isDark && material != "light") 0.45f else 1f
        val fog = (1.0 - exp(-context.renderer.fog.density * distanceMeters / 1000.0)).toFloat()
        for (i in 0..2) {
            ct[i] = level
            ct[4 + i] = fog
        }
    }
}
