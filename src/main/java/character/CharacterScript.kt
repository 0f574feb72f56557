/*
 * Both functions build the same actions.TurnAction from a direction.
 */
package character

object CharacterScript {
    fun TurnAction(direction: Int) = actions.TurnAction(direction)

    fun FaceAction(direction: Int) = actions.TurnAction(direction)
}
