package village

import script.Continuation
import spine.SpineActor

typealias SceneSpec = ActorState

/**
 * A state added to an actor. The top-priority state runs; a newer state of equal or higher priority
 * replaces the running one. A popState state is a one-shot: when its script ends it is dropped
 * and the state before it runs again. sequenceMask names the clip prefix that the state plays.
 */
open class ActorState {
    var priority = 0
    var layer = 0
    var autoStart = false
    var startX = Float.NaN
    var behaviorState: ActorState? = null
    var sequenceMask: String? = null
    var popState: String? = null

    /** The script the actor runs for this state. */
    open fun createScript(actor: SpineActor): Continuation = checkNotNull(behaviorState).createScript(actor)

    /** Places the actor for the state and gives the script it runs. */
    open fun start(actor: SpineActor): Continuation {
        if (!startX.isNaN()) actor.worldX = startX
        return createScript(actor)
    }
}
