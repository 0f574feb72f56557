// Stand-in for the Spine runtime wrapper node (rs.lib.mp.spine): a display node with a skeleton,
// its animation state and data, slot colour transforms, attachments and playing flags. It draws
// nothing.
package rs.lib.mp.spine

import rs.lib.mp.pixi.DisplayObject

class SpineObject : DisplayObject() {
    @JvmField
    val stateData = SpineAnimationStateData()

    @JvmField
    val state = SpineAnimationState(stateData, this)

    @JvmField
    val skeleton = SpineSkeleton(this)

    var isLoaded = false

    /** While true, the default, the owning actor's tick steps this skeleton (all tracks). */
    @JvmField
    var isPlaying = true

    @JvmField
    var defaultMix = 0f

    private var useCulling = true

    // Slot name to its colour transform (8 values).
    private val slotColorTransforms = HashMap<String, FloatArray>()

    // Attachment name to its colour (0xRRGGBB).
    private val attachmentColors = HashMap<String, Int>()

    fun getState(): SpineAnimationState = state

    fun getSkeleton(): SpineSkeleton = skeleton

    fun setPlaying(value: Boolean) {
        isPlaying = value
    }

    fun setDefaultMix(value: Float) {
        defaultMix = value
    }

    fun setUseCulling(value: Boolean) {
        useCulling = value
    }

    /** recordInHistory = true queues the clip behind the track's current entry instead of replacing it. */
    fun setAnimation(track: Int, name: String, loop: Boolean, recordInHistory: Boolean = false): SpineTrackEntry =
        if (recordInHistory) state.addAnimation(track, name, loop) else state.setAnimation(track, name, loop)

    fun addAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry =
        state.addAnimation(track, name, loop)

    /**
     * Stores a copy of the transform for the slot. Nothing is drawn, so the last flag (how a
     * renderer would combine it) is not used.
     */
    fun setSlotColorTransform(slot: String, ct: FloatArray, flag: Boolean = false) {
        slotColorTransforms[slot] = ct.copyOf()
    }

    /** "" leaves the slot empty. */
    fun setAttachment(slot: String, name: String) {
        skeleton.attachments[slot] = name
    }

    fun setAttachmentColor(name: String, color: Int) {
        attachmentColors[name] = color
    }

    /** Advances every track by dt seconds. */
    fun update(dt: Float) {
        state.update(dt)
    }

    /** The name trace lines give: the parent's name when it has one, else the object's own. */
    internal fun traceName(): String = parent?.name ?: name ?: "spine"
}
