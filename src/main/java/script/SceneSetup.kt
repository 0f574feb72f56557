/*
 * Factory functions that pass their arguments to the action constructors of the actions package.
 */
package script

object SceneSetup {
    fun WalkTurnAction(anim: String, scope: String, hold: Boolean = false) = actions.WalkTurnAction(anim, scope, hold)

    fun LoopAction(track: Int) = actions.LoopAction(track)
}
