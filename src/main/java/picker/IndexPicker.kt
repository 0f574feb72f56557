package picker

import kotlin.random.Random

/** A random index in [0, n) that is not one of the last [memory] results, when n > memory. */
class IndexPicker(private val memory: Int) {
    private val recent = ArrayDeque<Int>()

    fun next(n: Int): Int {
        val index = if (n > memory) (0 until n).filter { it !in recent }.random() else Random.nextInt(n)
        recent.addLast(index)
        if (recent.size > memory) recent.removeFirst()
        return index
    }
}
