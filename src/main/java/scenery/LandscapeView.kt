package scenery

import landscape.LandscapeBase
import layout.LandscapeState
import physics.Physics
import physics.PhysicsWorld
import poultry.Poultry
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureManager
import spine.SpineActor
import village.Bench
import village.VillageLandscape
import village.VillageLifePart

/**
 * The view that shows one landscape on the host's stage. Creating it attaches the landscape.
 */
class LandscapeView(val landscape: LandscapeBase) {
    val stage = Stage()
    var isDisposed = false
    private val textureManager = TextureManager()
    private val sled by lazy { SpineActor(this).apply { name = "sled" } }

    init {
        landscape.attach(this)
    }

    private val life: VillageLifePart get() = (landscape as VillageLandscape).lifePart

    fun getTextureManager(): TextureManager = textureManager
    fun getPhysicsWorld(): PhysicsWorld = Physics.getSystem().getWorld()

    /** The layer the village actors are in. */
    fun getLayer(): Container = life.content
    fun getContent(): Container = getLayer()
    fun getBench(): Bench = life.bench
    fun getChickens(): Poultry = life.poultry
    fun getNavigator(): LandscapeState = life.landscapeState

    /** The pig's sled, made once. */
    fun getSledNode(): SpineActor = sled

    fun dispose() {
        landscape.detach()
        isDisposed = true
    }
}
