package parts

import landscape.ContextDelta
import landscape.LandscapeBase
import landscape.LandscapeContext
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage

/**
 * A landscape part drawn by the node named [id] in the landscape content, with child parts that
 * attach, detach and take context changes after it.
 */
open class PlantBase(val id: String = "") {
    var content: DisplayObject? = null
    private var landscape: LandscapeBase? = null
    private val children = mutableListOf<PlantBase>()

    fun add(child: PlantBase) {
        children.add(child)
    }

    fun world(): LandscapeContext = checkNotNull(landscape).context

    fun stage(): Stage = checkNotNull(checkNotNull(landscape).view).stage

    /** The drawing scale is the landscape scene's. */
    fun scale(): Float = checkNotNull(landscape).scene.scale

    fun container(): Container = content as Container

    /** Shades node for its distance in metres and its material, by the context's light. */
    fun applyMaterialColor(node: DisplayObject, distanceMeters: Float, material: String) {
        val ct = node.requestColorTransform()
        world().light.applyShading(ct, distanceMeters, material)
        node.applyColorTransform()
    }

    protected open fun doAttach() {}

    protected open fun doDetach() {}

    protected open fun doContextChange(delta: ContextDelta) {}

    /**
     * The content is the landscape node named id. Without art there is none, so a blank Container
     * named id is added in its place and the plant still exists.
     */
    fun attach(l: LandscapeBase) {
        landscape = l
        content = l.content.children.firstOrNull { it.name == id }
            ?: Container().also {
                it.name = id
                l.content.addChild(it)
            }
        doAttach()
        for (child in children) {
            child.attach(l)
        }
    }

    fun detach() {
        doDetach()
        for (child in children) {
            child.detach()
        }
        landscape = null
    }

    fun contextChange(delta: ContextDelta) {
        doContextChange(delta)
        for (child in children) {
            child.contextChange(delta)
        }
    }
}
