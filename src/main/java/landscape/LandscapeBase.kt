package landscape

import parts.PlantBase
import rs.core.Ticker
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Container
import scenery.LandscapeView

/**
 * A landscape that the host loads by id. Its actors live in [content]; its parts get every
 * context change as a [ContextDelta].
 */
open class LandscapeBase(val id: String) {
    val context = LandscapeContext()
    val scene = LandscapeScene(context)
    val content = Container()
    var view: LandscapeView? = null
    private val parts = mutableListOf<PlantBase>()

    init {
        context.onChange.add { delta ->
            for (part in parts) {
                part.contextChange(delta)
            }
        }
    }

    fun addActor(a: Actor) {
        content.addChild(a)
    }

    fun addPart(p: PlantBase) {
        parts.add(p)
    }

    /**
     * The parts attach while the context is still inactive; the full change that follows the
     * activation brings them up to date.
     */
    open fun attach(v: LandscapeView) {
        view = v
        for (part in parts) {
            part.attach(this)
        }
        context.active = true
        context.notifyChange(ContextDelta(all = true))
    }

    open fun detach() {
        for (part in parts) {
            part.detach()
        }
        context.active = false
        view = null
    }

    /** Advances the engine clock by ms, which also runs the started timers. */
    open fun tick(ms: Long) {
        Ticker.tick(ms)
    }

    fun getAssetPath(): String = "landscape/$id"

    /** No art ships, so no texture is loaded under the asset path and nothing is released. */
    open fun releaseAssets() {}

    fun model(): LandscapeContext = context
}
