package landscape

/** Of the render settings, the landscape changes only the fog. */
class RendererModel {
    val fog = Fog()
}

/** Fog density is per km; 0 is clear air. */
class Fog {
    private var value = 0.0

    val density: Double get() = value

    fun setDensity(d: Double) {
        value = d
    }
}

/** The background colour is kept as 0xRRGGBB. */
class Colors {
    private var backgroundColor = 0x000000

    fun setBackgroundColor(c: Int) {
        backgroundColor = c
    }
}
