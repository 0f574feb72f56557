package dog

import actions.EndActionState
import actions.MoveAction
import actions.StopWalkAction
import game.scene.grandpa.LyingPetting
import geom.Vector2
import village.GrandpaScript
import village.PersonRole

/**
 * The dog goes to the one on the bench, lies down at the feet and starts the petting if the bench
 * script still runs in no pair scene; else it ends. The visit is the dog's activity until it ends.
 */
class BenchDogScript(private val bench: GrandpaScript, private val human: PersonRole) : DogScript() {
    private var started = false

    override fun build() = getDog().startEvent("bench_visit")

    override fun doFinish() = getDog().release()

    override fun doThink() {
        if (started) {
            add(EndActionState())
            return
        }
        started = true
        add(MoveAction(bench.actor.worldPositionXZ.add(Vector2(FEET, 1f))))
        add(StopWalkAction())
        addCallback { if (bench.isRunning && bench.getPartners().isEmpty()) startScene(LyingPetting(this, bench, human)) }
    }

    companion object {
        /** How far in front of the seat the dog lies. */
        private const val FEET = 40f
    }
}
