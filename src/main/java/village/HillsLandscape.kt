/*
 * Builds the "hills" landscape with one hill actor per entry in the hill height table, using
 * dedicated classes for the first two hills and flipped generic hills for the rest.
 */
package village

import landscape.LandscapeBase
import parts.HillActor

class HillsLandscape : LandscapeBase("hills") {
    init {
        val len = HillHeights.heights().size
        var i = 0
        while (i < len) {
            // The index is incremented on read, so ids start at 1: entry 0 becomes "hill1", entry
            // 1 "hill2" and entry 2 the flipped generic "hill3".
            val heightMeters = HillHeights.heights()[i++]
            val id = "hill${i}"
            val actor = when (id) {
                "hill1" -> Hill1Actor(heightMeters)
                "hill2" -> Hill2Actor(heightMeters)
                else -> HillActor(id, heightMeters).apply {
                    setBaseHeight(heightMeters)
                    flipped = true
                }
            }
            addActor(actor)
        }
    }
}
