package core

/** Unit in meaning, returned from the track listeners. */
object UnitResult {
    val INSTANCE = this
}
