/*
 * Has a dog lie down and be petted by grandpa or grandma on the bench, with the role choosing the
 * animation paths. The human side spends petsLeft and sets done on its next call, and the dog side
 * ends itself once it sees done.
 */
package game.scene.grandpa

import action.ClearTracksAction
import action.EndActionState
import action.WaitAction
import dog.DogScript
import grandma.GrandmaBenchScene
import app.scene.GrandpaBenchScene
import village.GrandpaScript
import village.PersonRole as Human

class LyingPetting(
  a: GrandpaScript,
  b: GrandpaScript,
  private val human: Human,
) : ActorPair(a, b, ActorPair.StartMode.BOTH) {

    /**
     * With 1, the human side's first call pets, and its second call ends the state and sets done.
     */
    private var petsLeft = 1
    private var done = false
    override fun nextStepA(s: GrandpaScript) {
        require(s is DogScript)

        if (done) {
            s.queue().push(EndActionState())
            return
        }

        s.add(ClearTracksAction())

        s.add(s.Lie(true))

        // Any role other than GRANDPA gets the grandma petting animation.
        s.add(s.Anim(if (human == Human.GRANDPA) "lie/petting_grandpa" else "lie/petting_grandma"))
        s.add(s.Anim("idle/lie_default"))
        // A one-second pause before the next step.
        s.add(WaitAction(1000))
    }

    override fun nextStepB(s: GrandpaScript) {
        when (petsLeft) {
            0 -> {
                s.queue().push(EndActionState())
                done = true
                return
            }
            else -> Unit
        }
        petsLeft--

        s.add(ClearTracksAction())

        // Roles other than GRANDPA and GRANDMA queue only the track clear.
        when (human) {
            Human.GRANDPA -> {
                check(s is GrandpaBenchScene)

                s.add(s.PlayActionTask("bench/pet_dog"))
            }
            Human.GRANDMA -> {
                check(s is GrandmaBenchScene)

                s.add(s.Anim("bench/pet_dog"))
            }
            else -> Unit
        }
    }
}
