package character

import geom.Vector2
import rs.core.log
import spine.SpineActor

/**
 * The items an actor carries or wears (props and skins attached to its bones), and whether it has
 * its outdoor clothing on. Attaching and detaching are traced.
 */
class Props(private val actor: SpineActor) {
    private val items = mutableListOf<String>()
    private var enabled = false
    private var dressed = false

    /** The item last attached to a bone: the one in hand. A carried item is not held. */
    var heldItem: String? = null
        private set

    /** Carries the item. */
    fun attach(name: String) {
        items.add(name)
        log("prop attach ${actor.name} $name")
    }

    private fun hold(name: String) {
        attach(name)
        heldItem = name
    }

    fun detach(name: String) {
        if (heldItem == name) heldItem = null
        if (items.remove(name)) log("prop detach ${actor.name} $name")
    }

    fun attach(bone: Int, slot: Int, name: String, skin: String?, rotation: Float, scale: Float, offset: Vector2,
               pivot: Vector2 = Vector2(0f), shift: Float = 0f, angle: Float = 0f) = hold(name)

    fun attachSkin(bone: Int, slot: Int, name: String, skin: String?, rotation: Float, scale: Float, offset: Vector2) =
        hold(name)

    fun addSkin(bone: Int, slot: Int, name: String, skin: String?, rotation: Float, scale: Float, offset: Vector2,
                pivot: Vector2, shift: Float, angle: Float) = hold(name)

    fun spawnProp(bone: Int, slot: Int, name: String, skin: String?, rotation: Float, scale: Float, offset: Vector2,
                  pivot: Vector2, alpha: Float) = hold(name)

    fun addAttachment(name: String, skin: String, scaleX: Float, scaleY: Float, x: Float, y: Float, rotation: Float,
                      offsetY: Float, pivotX: Float, pivotY: Float, flip: Boolean, target: String) = attach(name)

    fun removeSkin(name: String) = detach(name)
    fun removeProp(name: String) = detach(name)
    fun removeAttachment(target: String, name: String) = detach(name)

    fun hasItem(name: String): Boolean = name in items

    /** Drops the item in hand, or else the last one carried. */
    fun releaseItem() {
        (heldItem ?: items.lastOrNull())?.let { detach(it) }
    }

    fun isEmpty(): Boolean = items.isEmpty()
    fun isCarrying(): Boolean = items.isNotEmpty()

    fun setEnabled(b: Boolean) {
        enabled = b
    }

    /** Puts the outdoor clothing on. */
    fun dress() {
        if (dressed) return
        dressed = true
        log("prop dress ${actor.name}")
    }

    fun undress() {
        dressed = false
    }

    fun isDressed(): Boolean = dressed
    fun isFull(): Boolean = dressed
}
