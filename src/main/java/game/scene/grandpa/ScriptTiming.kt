package game.scene.grandpa

import kotlin.random.Random

object ScriptTiming {
    /** A random interval between activity rounds, 2 to 6 s. */
    fun nextInterval(): Long = Random.nextLong(2000L, 6000L)
}
