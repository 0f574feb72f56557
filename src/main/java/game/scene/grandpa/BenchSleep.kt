/*
 * Queues a paired bench nap: the grandpa side plays four reaction animations and a finish, and the
 * grandma side plays four sleep animations, each followed by a track clear, and both sides end
 * with EndActionState. The grandma body's pseudoZ is held just past the grandpa's worldZ, and
 * onFinish resets it to NaN.
 */
package game.scene.grandpa

import action.ClearTracksAction
import action.EndActionState
import grandma.GrandmaBenchScene
import app.scene.GrandpaBenchScene
import village.GrandpaScript

class BenchSleep(a: GrandpaScript, b: GrandpaScript, startNow: ActorPair.StartMode) : ActorPair(a, b, startNow) {
    override fun onFinish() {
        second().body().pseudoZ = Float.NaN
    }
    override fun nextStepA(s: GrandpaScript) {
        require(s is GrandpaBenchScene)

        // Indexes 0 to 3, so sleepReactionAnimations needs at least four entries.
        for (i in 0..3) {
            s.add(s.PlayActionTask(GrandpaBenchScene.sleepReactionAnimations[i]))
            s.add(ClearTracksAction())
        }
        s.add(s.PlayActionTask("bench/bench_sleep_finish"))
        s.add(ClearTracksAction())

        s.add(EndActionState())
    }

    override fun nextStepB(s: GrandpaScript) {
        s.addCallback {
            // Runs when the queue reaches the callback, so a grandpa worldZ of 120 gives 121.
            s.body().pseudoZ = first().actor().worldZ + 1f
        }

        require(s is GrandmaBenchScene)

        for (i in 0..3) {
            s.add(s.Anim(GrandmaBenchScene.sleepAnims[i]))
            s.add(ClearTracksAction())
        }

        s.add(ClearTracksAction())

        s.add(EndActionState())
    }
}
