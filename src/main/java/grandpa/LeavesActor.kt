package grandpa

import script.Continuation
import spine.SpineActor
import village.LoopState
import village.SpineActorState

/** Grandpa plays in the leaves of the season, the variant's clip on a loop. */
class LeavesActor(private val variant: Int) : SpineActorState() {
    private var season = ""

    fun setSeason(s: String) {
        season = s
    }

    override fun createBehavior(spineActor: SpineActor): Continuation =
        LoopState("leaves/$season/$variant").createBehavior(spineActor)
}
