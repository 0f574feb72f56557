/*
 * Drives a two-actor scene: thinkingA works the grandpa-side script on odd ticks and thinkingB
 * works the dog-side script on even ticks, and each moves the shared tick one step. Half-tick 0
 * only starts the whistle and the walk. After that, onTick draws a good or bad outcome, and both
 * sides play it through queueStateActions.
 */
package game.scene.grandpa

import actions.ClearTracksAction
import pet.DogMetrics
import app.scene.Grandpa
import app.scene.GrandpaState
import motion.Pose as DogPosture
import dog.DogScript
import kotlin.random.Random
import rs.core.severe
import spine.SpineActor
import script.Continuation
import village.GrandpaScript

class DogSausageScript(grandpa: Grandpa, dog: DogMetrics) : VillageActivity("dog_eats_sausage", grandpa, dog) {
    companion object {
    }

    /**
     * Drawn 50/50 by onTick on every even tick from half-tick 1 on. It stays IDLE before that, so
     * queueStateActions adds nothing on the opening half-tick.
     */
    private var state = DogState.IDLE
    init {
        interval = ScriptTiming.nextInterval()
        goal = dog.goal
    }

    private fun queueStateActions(s: GrandpaScript) {
        val path = animPrefix(s.spineActor)
        when (state) {
            DogState.GOOD_BOY -> {
                s.addAction(ClearTracksAction())
                s.playAnim("$path/start")
                s.playAnim("$path/wait")
                val emotion = if (s.spineActor.name == "grandpa") "god_eat" else "good_eat"
                s.playAnim("$path/$emotion")
            }

            DogState.BAD_BOY -> {
                s.addAction(ClearTracksAction())
                s.playAnim("$path/start")
                s.playAnim("$path/wait")
                s.playAnim("$path/bad_eat")
                s.playAnim("$path/ded_angry")
            }

            DogState.IDLE -> {}
        }
    }

    // Callbacks that move the dog one unit in depth, forward and back
    private fun stepForward (it: Continuation) {
        // Sets an absolute depth one unit past zoneWidth rather than offsetting the current
        // worldZ.
        dog.worldZ = zoneWidth + 1f
    }

    private fun stepBack (it: Continuation) {
        dog.worldZ = zoneWidth - 1f
    }

    fun pickRandomVariant () {
        setDuration(if (Random.nextBoolean()) 1 else 2)
    }

    override fun onStart() {
    }

    override fun thinkingA(s: GrandpaScript) {
        require(s is GrandpaState)
        // Goes ahead on odd ticks, including the starting tick of -1, because -1 % 2 is -1 in
        // Kotlin. The step to an even tick fires onTick, so the outcome is drawn before it is used
        // below.
        if ((tick % 2) == 0) return
        setTick(tick + 1)
        when (halfTick) {
            0 -> {
                startWhistle(s)
                return
            }

        }

        queueStateActions(s)

        if (state == DogState.GOOD_BOY) {
            s.addAction(ClearTracksAction())
            s.playAnim("dog/stick_play/pet_1")
        }
        if (isBusy) {
            setupScript(s)
        }
    }

    override fun thinkingB(s: GrandpaScript) {
        require(s is DogScript) {
            severe("not DogScript, s=$s")
        }
        // Runs on even ticks only. The step to an odd tick fires no onTick, so the dog plays the
        // outcome the grandpa side just drew; for example, going from tick 2 to tick 3 keeps
        // half-tick 1.
        if ((tick % 2) != 0) return

        setTick(tick + 1)
        when (halfTick) {
            0 -> {
                startWalking(s)
                s.setPosture(DogPosture.SIT)
                return
            }
        }
        s.addCallback(this::stepForward)
        s.setPosture(DogPosture.SIT)
        queueStateActions(s)

        if (state == DogState.GOOD_BOY) {
            s.addCallback(this::stepBack)
            s.setPosture(DogPosture.STAND)
            s.addAction(ClearTracksAction())
            s.playAnimAsync("grandpa/pet_the_dog/pet_1")
        }
        if (isBusy) {
            setupScript(s)
        }
    }

    override fun onTick() {
        if (halfTick > 0) {
            state = if (Random.nextFloat() < 0.5f) DogState.GOOD_BOY else DogState.BAD_BOY
            if (state == DogState.GOOD_BOY) {
                isBusy = true
            }
        }
    }

    /**
     * Each actor plays from the other's folder: "grandpa" maps to "dog/sugar" and "dog" maps to
     * "grandpa/sugar". getValue throws for any other name.
     */
    private fun animPrefix (actor: SpineActor): String {
        return mapOf(
            "grandpa" to "dog/sugar",
            "dog" to "grandpa/sugar"
        ).getValue(actor.requireName())
    }

    enum class DogState {
        IDLE,
        GOOD_BOY,
        BAD_BOY
    }
}
