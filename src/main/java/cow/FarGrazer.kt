package cow

import village.LoopState

/** The cow grazes far off, at a spot of the far field. */
class FarGrazer(private val spot: Int) : LoopState("pasture/default_head_pinching_grass") {
    init {
        setPointIndex(FIELD + spot)
    }

    companion object {
        /** The far field's first point. */
        private const val FIELD = 42
    }
}
