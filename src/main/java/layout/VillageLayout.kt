package layout

import geom.Vector2
import ground.GroundSpec
import ground.GroundSpec.GroundType
import ground.GroundSpecs

/**
 * The village layout read once from village/layout.csv on the classpath. Rows are `;`-separated:
 * `p;id;x;z` a point, `g;type;levelZ;y` a ground lane, `fg;ids…` and `bg;ids…` the pig chase
 * routes in front and at the back, `o;id` a scene object, `n;id;parts…` a plant node and the names of
 * its parts. Blank lines and # lines are skipped.
 */
object VillageLayout {
    val state: LandscapeState
    val groundSpecs: GroundSpecs
    val foregroundIds: List<Int>
    val backgroundIds: List<Int>
    val objectIds: List<String>
    val plantNodes: Map<String, List<String>>

    init {
        val stream = checkNotNull(VillageLayout::class.java.getResourceAsStream("/village/layout.csv"))
        val text = stream.bufferedReader().use { it.readText() }
        val points = LinkedHashMap<Int, LandscapePoint>()
        val specs = LinkedHashMap<GroundType, GroundSpec>()
        var fg = listOf<Int>()
        var bg = listOf<Int>()
        val objects = mutableListOf<String>()
        val plants = LinkedHashMap<String, List<String>>()
        for (line in text.lines()) {
            val row = line.trim()
            if (row.isEmpty() || row.startsWith("#")) continue
            val f = row.split(";").map { it.trim() }
            when (f[0]) {
                "p" -> {
                    val id = f[1].toInt()
                    points[id] = LandscapePoint(id, Vector2(f[2].toFloat(), f[3].toFloat()))
                }
                "g" -> {
                    val type = GroundType.valueOf(f[1])
                    specs[type] = GroundSpec(type, f[2].toFloat(), f[3].toFloat())
                }
                "fg" -> fg = f.drop(1).map { it.toInt() }
                "bg" -> bg = f.drop(1).map { it.toInt() }
                "o" -> objects.add(f[1])
                "n" -> plants[f[1]] = f.drop(2)
            }
        }
        state = LandscapeState(points, specs.values.map { it.getLevelZ() })
        groundSpecs = GroundSpecs(specs)
        foregroundIds = fg
        backgroundIds = bg
        objectIds = objects
        plantNodes = plants
    }
}
