/*
 * Adds eight winter-flagged plants tree0 to tree7, plus fir1 and fir2.
 */
package scenery

import parts.PlantBase

class PlantGroup : PlantBase() {
	init {
		for (i in 0..7)
			SeasonalPlant("tree$i").also { add(it); it.setWinter(true) }
		for (i in 1..2)
			add(SeasonalPlant("fir$i"))
	}

	companion object
}
