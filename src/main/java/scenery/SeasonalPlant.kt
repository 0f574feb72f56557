/*
 * Draws a plant that can swap its body for a snow effect and tints its parts by the scene light.
 * doAttach resolves the body, pot and snow children, then runs the snow check and the tint;
 * doContextChange repeats them on season or light changes. The snowing flag records whether the
 * effect is present, so addSnow and removeSnow stay paired, and doDetach removes a live effect.
 */
package scenery

import effects.SnowEffect
import color.ColorTransforms.identity as createColorTransform
import landscape.ContextDelta
import names.NameHash
import parts.PlantBase
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import kotlin.math.PI
import kotlin.random.Random

class SeasonalPlant(id: String) : PlantBase(id) {
    private lateinit var body: DisplayObject
    private var pot: DisplayObject? = null
    private var snowNode: DisplayObject? = null
    private val colorTransform = createColorTransform()
    private var winter = false
    private var snowing = false
    private var snowEffect: SnowEffect? = null

    private fun updateSnow() {
        val location = world()
        val season = location.season.id
        // Snow needs all of these: the winter flag, a pot child, season option 1 enabled, an
        // active location and a season id other than "winter".
        var wantSnow = winter && pot != null && location.season.isEnabled(1) && location.isActive() && season != "winter"
        // Returning when nothing changed keeps add and remove paired; removeSnow's checkNotNull
        // throws if no effect exists.
        if (snowing == wantSnow) return
        snowing = wantSnow
        if (wantSnow) {
            addSnow()
        } else {
            removeSnow()
        }
    }

    private fun addSnow() {
        val scale = this.scale()
        var snowFx = SnowEffect(stage())
        // Scale is 0.75 times a factor in 0.9..1.1, so 0.675..0.825; rotation is a random angle
        // within ±10 degrees converted to radians.
        snowFx.setScale(((1.0f + 2*(Random.nextDouble() - 0.5)*0.1) * 0.75).toFloat())
        snowFx.setWorldX(0.0f)
        // The effect sits 18 plant-scaled units above the origin.
        snowFx.setWorldY(-18*scale)
        snowFx.setRotation((2*10*(Random.nextDouble() - 0.5)*PI/180).toFloat())
        snowFx.setDistanceMeters(225f)
        this.container().addChild(snowFx)
        this.snowEffect = snowFx

        // The regular body stays hidden while the effect is shown
        this.body.setVisible(false)
    }

    private fun removeSnow() {
        val snowFx = checkNotNull(this.snowEffect)
        this.container().removeChild(snowFx)
        snowFx.dispose()
        this.snowEffect = null
        this.body.setVisible(true)
    }

    fun setWinter(value: Boolean) {
        winter = value
    }

    override fun doContextChange(delta: ContextDelta) {
        if (delta.all || delta.season) {
            updateSnow()
        }
        if (delta.all || delta.light) {
            applyTint()
        }
    }

    private fun applyTint() {
        val location = world()
        // Shading writes into the one shared colorTransform, which is then set on both body and
        // pot.
        location.light.applyShading(colorTransform, 225f, "ground")
        val matrix = colorTransform
        body.setColorTransform(matrix)
        pot?.setColorTransform(matrix)
        snowNode?.let { applyMaterialColor(it, 225f, "snow") }
    }

    override fun doAttach() {
        // body starts as the whole content and is replaced by the "body" child when the container
        // has children.
        body = content as DisplayObject
        if (body is Container) {
            val cont = container()
            val snowHash = NameHash.fromName("snow")
            snowNode = cont.getChildren().firstOrNull { it.nameHash == snowHash }
            if (snowNode != null) {
                body = cont.getChildByName("body")
            }
            // pot is looked up only here; when none is found it stays null and snow never shows.
            if (cont.getChildren().size != 0) {
                body = cont.getChildByName("body")
                val potHash = NameHash.fromName("pot")
                pot = cont.getChildren().firstOrNull { it.nameHash == potHash }
            }
        }
        // Runs after body is resolved, because addSnow hides it.
        updateSnow()
        applyTint()
    }

    override fun doDetach() {
        if (snowing) removeSnow()
        // Resetting the flag lets a later attach add the effect again.
        snowing = false
    }
}
