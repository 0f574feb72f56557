/*
 * Coordinates grandma petting a cat on the bench, with both sides starting together. The
 * PettingScript side attaches the cat and plays the call, pet and end animations with sounds. The
 * GrandmaBenchScene side plays the matching bench animations. The shared counters tie the two
 * sides together: the first side uses up remainingPets and sets finished, and the second side ends
 * when it reads finished. onFinish detaches the cat if it is still attached and resets the bench
 * pseudoZ.
 */
package game.scene.grandpa

import action.ClearTracksAction
import action.EndActionState
import actions.SetModeAction
import actions.SoundAction
import grandma.GrandmaBenchScene
import village.GrandpaScript
import script.Continuation
import village.PettingScript

class CatPetting(
  a: GrandpaScript,
  b: GrandpaScript,
) : ActorPair(a, b, ActorPair.StartMode.BOTH) {
    /**
     * Both sides increment this counter, so the intro plays once per side when the sides
     * alternate. A's call sets it to 1, B's call sets it to 2, and later calls skip the intro.
     */
    private var petCount = 0
    private var finished = false
    /**
     * Only the first side decrements this. Its first call leaves 1, its second leaves 0 and queues
     * the ending, and its third ends the state and sets finished.
     */
    private var remainingPets = 2

    override fun onFinish() {
        val c = first()
        check(c is PettingScript)
        if (c.isCatAttached()) c.detachCat()
        val b = second()
        check(b is GrandmaBenchScene)
        b.body().pseudoZ = Float.NaN
    }

    override fun nextStepA(s: GrandpaScript) {
        require(s is PettingScript)

        when (remainingPets) {
            0 -> {
                s.queue().push(EndActionState())
                finished = true
                return
            }
            else -> Unit
        }

        remainingPets--

        when (petCount) {
            2 -> Unit
            else -> {
                s.attachCat()
                s.add(ClearTracksAction())

                s.addAnimation("grandma/pet/call_cat")

                s.add(ClearTracksAction())
                // Played with a 500 ms wait at volume 0.1.
                s.add(SoundAction("core/cat-01").apply {
                    waitMs = 500L
                    volume = 0.1f
                })
                s.playAnimation("grandma/pet/start")

                petCount++
            }
        }
        s.add(ClearTracksAction())

        s.add(SoundAction("village/cat_purr_long.ogg").apply {
            waitMs = 500L
        })
        s.playAnimation("grandma/pet/pet_cat")

        when (remainingPets) {
            0 -> {
                s.add(ClearTracksAction())
                s.playAnimation("grandma/pet/end")
                // Queued after the end animation, so the cat is detached only once that animation
                // has played.
                s.runAction(CatPettingEnd(s))
            }
            else -> Unit
        }
    }

    class CatPettingEnd(private val petting: PettingScript) : Continuation() {
        override fun doStart() {
            petting.detachCat()
            val c = petting.actor()
            // Shifts the actor left by the first catOffset component times its scale, so an offset
            // of 40 at scale 0.5 moves it 20.
            c.screenX -= PettingScript.catOffset.values()[0] * c.screenScale
            petting.add(SetModeAction(0))
            finish()
        }
    }

    override fun nextStepB(s: GrandpaScript) {
        check(s is GrandmaBenchScene)

        // finished is set only on the first side's third call, so this side keeps queueing pet
        // loops until then.
        if (finished) {
            s.queue().push(EndActionState())
            return
        }

        when (petCount) {
            2 -> Unit
            else -> {
                // Takes navigator point 34's second coordinate plus 64, so 200 gives 264.
                s.body().pseudoZ = s.landscapeView().getNavigator().getPoint(34).position.values()[1] + 65f - 1
                s.add(ClearTracksAction())

                s.playAnimation("bench/cat_scene/call_cat")

                s.add(ClearTracksAction())
                s.playAnimation("bench/cat_scene/start")

                petCount++
            }
        }

        s.add(ClearTracksAction())

        s.playAnimation("bench/cat_scene/pet_cat")

        // remainingPets has already been decremented by the first side, so the end animation plays
        // here on the same round as it does there.
        when (remainingPets) {
            0 -> {
                s.add(ClearTracksAction())
                s.playAnimation("bench/cat_scene/end")
            }
            else -> Unit
        }
    }
}
