package clock

object TimeUtil {
    /** Hour of day 0..23 of a local time in ms. */
    fun hourOf(localTime: Long): Int = Math.floorMod(localTime / 3_600_000L, 24L).toInt()
}
