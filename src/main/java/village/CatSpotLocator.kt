package village

import geom.Vector2

/** Finds where a cat sits: its place, or where it stands. */
class CatSpotLocator(private val cat: ScriptCat) {
    fun locate(s: ScriptCat): Vector2 = s.place().position
}
