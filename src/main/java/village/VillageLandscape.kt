package village

import geom.Vector2
import landscape.Background
import landscape.Grass
import landscape.LandscapeBase
import landscape.WeatherPart
import layout.VillageLayout
import objects.SceneObjects
import scenery.LandscapeView
import scenery.PlantGroup
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

/**
 * The village: the landscape with its life part (the actors), its plants, and the fixed shots and
 * seasonal tracks that the host sets up.
 */
class VillageLandscape : LandscapeBase("village") {
    val lifePart = VillageLifePart(this)
    var region = Region(Region.Side.EAST)
    val grandpaSpot: Vector2 get() = VillageLayout.state.getPoint(0).position
    val background = Background()
    val sceneObjects = SceneObjects(VillageLayout.objectIds)
    val grass = Grass()
    val weather = WeatherPart()

    init {
        // Blank placeholders stand for the plants' art: one node per plant with its parts.
        for ((id, parts) in VillageLayout.plantNodes) {
            val node = Container()
            node.name = id
            for (part in parts) node.addChild(DisplayObject().also { it.name = part })
            content.addChild(node)
        }
        addPart(PlantGroup())
    }

    fun getVillageLife(): VillageLifePart = lifePart

    override fun attach(v: LandscapeView) {
        v.stage.getContainer().addChild(content)
        super.attach(v)
        lifePart.attach(v)
    }

    override fun detach() {
        lifePart.dispose()
        super.detach()
    }

    override fun tick(ms: Long) {
        super.tick(ms)
        lifePart.tick(ms)
    }

    fun playShot(id: String) = lifePart.scenes.playShot(id)

    fun applyTrack(id: String) = lifePart.scenes.applyTrack(id)
}
