/*
 * Names three grandpa actions as tasks: turning to a direction, preparing, and stopping a walk.
 */
package grandpa

import actions.StopWalkAction
import actions.TurnAction
import app.scene.GrandpaState

object GrandpaTasks {
    fun FaceTask(direction: Int) = TurnAction(direction)

    fun PrepareTask() = GrandpaState.PrepareAction()

    fun PauseTask() = StopWalkAction()
}
