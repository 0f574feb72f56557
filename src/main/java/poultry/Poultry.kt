package poultry

import geom.Vector2
import spine.SpineActor
import village.VillageLifePart
import kotlin.random.Random

/** The chickens. Each keeps the layout point it is at, and after a rest there walks on. */
class Poultry(private val life: VillageLifePart) {
    private val birds = List(3) { CountedItem(SpineActor(life.landscape.view!!), HOME) }

    /** The seconds of rest each bird has left at its point. */
    private val rests = FloatArray(birds.size) { rest() }

    init {
        for ((i, bird) in birds.withIndex()) {
            bird.actor.name = "chicken"
            bird.actor.setAnimationName("idle")
            life.placeActor(bird.actor, life.landscapeState.getPoint(HOME).position.add(Vector2(i * 20f, 0f)))
            bird.actor.loadAsync()
        }
    }

    fun forEachBird(f: (CountedItem) -> Unit) = birds.forEach(f)

    /** Sends every bird to the point. */
    fun feedAt(point: Int) = birds.indices.forEach { walk(it, point) }

    /**
     * The chickens' own life: a bird that has rested 20 to 60 s standing at its point walks to
     * another point of the backyard lane, picked at random.
     */
    fun tick(ms: Long) {
        for ((i, bird) in birds.withIndex()) {
            if (bird.actor.getMotion().isWalking) continue
            rests[i] -= ms / 1000f
            if (rests[i] <= 0f) walk(i, LANE.filter { it != bird.point }.random())
        }
    }

    private fun walk(i: Int, point: Int) {
        birds[i].point = point
        rests[i] = rest()
        birds[i].actor.getMotion().walkTo(life.landscapeState.getPoint(point).position, null)
    }

    private fun rest(): Float = Random.nextInt(20, 61).toFloat()

    companion object {
        /** The chickens' yard. */
        const val HOME = 25

        /** The backyard lane's points from west to east; 25 is the yard. */
        private val LANE = listOf(30, 25, 12, 26, 27, 28, 29, 31, 32, 33, 11)
    }
}
