/*
 * Sets up an animal's actor state to start just off the viewport on its facing side and share the
 * animal's behavior state.
 */
package village

import spine.SpineActor
import village.animal.Animal

class AnimalActorState(spineActor: SpineActor) : ActorState() {
    private val actor: SpineActor = spineActor

    init {
        startX = spineActor.getOffViewportWorldX(spineActor.direction)
        // The cast throws if the given actor is not an Animal, so only animals can be passed here.
        behaviorState = (spineActor as Animal).state
    }
}
