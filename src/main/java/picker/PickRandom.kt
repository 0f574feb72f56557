package picker

fun <T> pickRandom(items: Array<out T>): T = items.random()
