package core

/** A new seed on every call: a counter from a clock-based start. */
object Seeds {
    private var seed = System.nanoTime()

    fun next(): Long = seed++
}
