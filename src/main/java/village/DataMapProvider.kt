package village

/**
 * The conditions under which grandpa may run each script, read from village/script_conditions.csv
 * on the classpath.
 */
object DataMapProvider {
    private const val PATH = "/village/script_conditions.csv"

    /**
     * One row per script id: `id;seasons;sky;tMin;tMax;feltMin;feltMax;hours;tired;precip;storm`.
     * Lists are space-separated, an empty sky list allows any sky, hours `a-b` are inclusive and
     * booleans are 1 or 0. Blank lines and lines that start with # are skipped.
     */
    fun load(): Map<String, Entry> {
        val stream = checkNotNull(DataMapProvider::class.java.getResourceAsStream(PATH))
        val text = stream.bufferedReader().use { it.readText() }
        val map = LinkedHashMap<String, Entry>()
        for (line in text.lines()) {
            val row = line.trim()
            if (row.isEmpty() || row.startsWith("#")) continue
            val f = row.split(";").map { it.trim() }
            val hours = f[7].split("-")
            map[f[0]] = Entry(
                seasons = words(f[1]),
                skyConditions = words(f[2]),
                temperature = Range(f[3].toFloat(), f[4].toFloat()),
                apparentTemperature = Range(f[5].toFloat(), f[6].toFloat()),
                hours = hours[0].toInt()..hours[1].toInt(),
                allowsTired = f[8] == "1",
                allowsPrecipitation = f[9] == "1",
                allowsStorm = f[10] == "1"
            )
        }
        return map
    }

    private fun words(s: String): Set<String> = s.split(" ").filter { it.isNotEmpty() }.toSet()

    /** Temperatures in °C are in ranges [min, max]; hours are hours of day 0..23. */
    class Entry(
        val seasons: Set<String>,
        val skyConditions: Set<String>,
        val temperature: Range,
        val apparentTemperature: Range,
        val hours: IntRange,
        val allowsTired: Boolean,
        val allowsPrecipitation: Boolean,
        val allowsStorm: Boolean
    )

    class Range(val min: Float, val max: Float)
}
