/*
 * Grandpa and grandma sleep on the bench over two rounds. Grandma's first call starts the sleep
 * and sets sleepStarted. Her second call finishes it and sets sleptOnce, and grandpa's next step
 * then ends. Each grandpa step sets its pseudoZ just past grandma's worldZ, and onFinish resets it
 * to NaN.
 */
package game.scene.grandpa

import action.EndActionState
import grandma.GrandmaBenchScene
import app.scene.GrandpaBenchScene
import kotlin.random.Random
import village.GrandpaScript

class SleepOnBench(a: GrandpaScript, b: GrandpaScript, startNow: ActorPair.StartMode) : ActorPair(a, b, startNow) {
    private var sleptOnce = false
    private var sleepStarted = false

    override fun onFinish() {
        first().body().pseudoZ = Float.NaN
    }

    override fun nextStepA(s: GrandpaScript) {
        require(s is GrandpaBenchScene)

        s.addCallback {
            s.body().pseudoZ = second().actor().worldZ + 1f
        }

        // Set only by grandma's second call, so grandpa snores until the round after she wakes.
        if (sleptOnce) {
            s.add(EndActionState())
        } else {
            s.add(s.SleepSnoreAction())
        }
    }

    override fun nextStepB(s: GrandpaScript) {
        require(s is GrandmaBenchScene)

        if (sleepStarted) {
            s.add(s.Anim("bench/sleep_finish"))
            s.add(EndActionState())

            sleptOnce = true
        } else {
            s.add(s.Anim("bench/sleep_start"))
            // nextInt(5, 7) returns 5 or 6, and the inclusive range then loops 6 or 7 times.
            for (i in 0..Random.nextInt(5, 7))
                s.add(s.Anim("bench/sleep_idle"))

            sleepStarted = true
        }
    }
}
