package picker

import kotlin.random.Random

/** Picks an entry with the chance weight / sum of weights. The weights need not add up to 1. */
class WeightedPicker<T>(private val choices: Array<out Pair<Float, T>>) {
    fun pick(): T {
        var r = Random.nextFloat() * choices.sumOf { it.first.toDouble() }.toFloat()
        for (choice in choices) {
            r -= choice.first
            if (r < 0f) return choice.second
        }
        return choices.last { it.first > 0f }.second
    }
}
