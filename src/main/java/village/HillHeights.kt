package village

/** The hills' heights in metres, from hill1 on, are fixed placeholders. */
object HillHeights {
    private val heights = floatArrayOf(120f, 90f, 150f, 70f, 110f)

    /** Every call returns the same array. */
    fun heights(): FloatArray = heights
}
