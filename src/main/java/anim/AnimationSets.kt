/*
 * Turns the clip names it is given into one fixed-size list, backed by their array.
 */
package anim

object AnimationSets {
    fun group(vararg names: String): List<String> = names.asList()
}
