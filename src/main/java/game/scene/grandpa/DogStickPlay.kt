/*
 * Runs a two-sided activity in alternating turns. The parity of the shared tick decides whose turn
 * it is, and each side increments tick after acting, so the GrandpaState side and the DogScript
 * side step one after the other. Each round plays one clip on each side. Only the DogScript side
 * counts rounds, and once round reaches the duration, both sides play their petting clip and call
 * setupScript.
 */
package game.scene.grandpa

import actions.ClearTracksAction
import app.scene.Grandpa
import app.scene.GrandpaState
import dog.DogScript
import motion.Pose
import pet.DogMetrics
import village.GrandpaScript
import kotlin.random.Random

/**
 * Grandpa throws a stick and the dog fetches it, duration rounds; then he pets the dog and both
 * go back to what they did.
 */
class DogStickPlay(grandpa: Grandpa, dog: DogMetrics) : VillageActivity("play_dog_stick", grandpa, dog) {
    private var round = 0

    /** Picks how many throws: 1 to 3. */
    fun begin() {
        setDuration(Random.nextInt(1, 4))
    }

    override fun thinkingA(s: GrandpaScript) {
        require(s is GrandpaState)
        // Acts only on odd ticks; the increment then gives the turn to thinkingB.
        if ((tick % 2) == 0) return
        setTick(tick + 1)
        if (halfTick == 0) {
            startWhistle(s)
            return
        }
        s.addAction(ClearTracksAction())
        if (round < duration) {
            s.playAnim("dog/stick_play/throw")
        } else {
            s.playAnim("dog/stick_play/pet_1")
            isBusy = true
            setupScript(s)
        }
    }

    override fun thinkingB(s: GrandpaScript) {
        require(s is DogScript)
        if ((tick % 2) != 0) return
        setTick(tick + 1)
        if (halfTick == 0) {
            startWalking(s)
            s.setPosture(Pose.SIT)
            return
        }
        s.addAction(ClearTracksAction())
        if (round < duration) {
            s.playAnim("grandpa/stick_play/fetch")
            round++
        } else {
            s.playAnim("grandpa/pet_the_dog/pet_1")
            setupScript(s)
        }
    }
}
