package app.scene

import actions.AnimationAction
import actions.EndActionState
import actions.MoveAction
import actions.StopWalkAction
import character.ActorBase
import geom.Vector2

/**
 * Grandpa's routine: kinds 0 and 1 sit on the bench, kind 3 rests there, kinds 4 and 5 wait by the
 * door. The state repeats until 120 s have passed; then he goes in.
 */
class RoutineScene(private val kind: Int) : GrandpaState("grandpa_routine") {
    override fun onStart() {
        if (hasFlag(1)) return
        placeAtStart()
        if (kind <= 3) {
            addAction(MoveAction(BENCH, Vector2(villageLife.bench.getOffset(actor), 65f), true))
            addAction(StopWalkAction())
            addAction(AnimationAction("bench/bench_sit"))
        }
    }

    override fun buildTimeline() {
        if (elapsedTime() > 120f) {
            addAction(MoveAction(ActorBase.HOME_POINT))
            addAction(StopWalkAction())
            addAction(createDefaultAction())
            addAction(EndActionState())
            return
        }
        addAction(
            when (kind) {
                0, 1 -> Sitting()
                3 -> Resting()
                else -> Waiting()
            }
        )
    }

    inner class Sitting : AnimationAction("bench/idle_1")
    inner class Resting : AnimationAction("bench/bench_sleep")
    inner class Waiting : AnimationAction("idle")

    companion object {
        private const val BENCH = 34
    }
}
