package game.scene.grandpa

import spine.SpineActor
import village.VillageLandscape

abstract class VillageActorScript (actorA: SpineActor, actorB: SpineActor) : ActorPair(actorA, actorB) {
    private val village: VillageLandscape = actorA.landscape as VillageLandscape

    /**
     * Starts at -1 so the first thinkingA call passes its odd check (-1 % 2 is -1) and moves to
     * tick 0.
     */
    private var currentTick = -1

    /**
     * Current tick number, updated before [onTick] call.
     * [halfTick] counts pairs of ticks.
     */
    protected val tick get() = currentTick
    protected val halfTick get() = currentTick / 2
    val villageHelper get() = village.getVillageLife().animalSchedule
    val villageLife get() = village.getVillageLife()
    val worldInfo get() = villageLife.landscapeState

    protected open fun onTick() = nextPhase()

    /** Steps the scene on; the default tick step calls it. */
    open fun nextPhase() {}

    protected open fun doInit() {}

    override fun onStart() = doInit()

    protected fun setTick(h: Int) {
        currentTick = h
        // onTick fires only on even ticks, once per A/B pair, inside thinkingA's step.
        if ((h % 2) == 0) {
            onTick()
        }
    }
}
