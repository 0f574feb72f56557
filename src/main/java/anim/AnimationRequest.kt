package anim

/** A request to play one clip on a track; reverse plays it backwards (getting up from a sit). */
class AnimationRequest(
    private val name: String,
    val loop: Boolean = false,
    val queued: Boolean = false,
    val reverse: Boolean = false,
) {
    fun getAnimationName(): String = name
}
