package poultry

import geom.Vector2
import spine.SpineActor
import village.VillageLifePart

/** The chickens. Each keeps the layout point it is at. */
class Poultry(private val life: VillageLifePart) {
    private val birds = List(3) { CountedItem(SpineActor(life.landscape.view!!), HOME) }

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
    fun feedAt(point: Int) {
        for (bird in birds) {
            bird.point = point
            bird.actor.getMotion().walkTo(life.landscapeState.getPoint(point).position, null)
        }
    }

    companion object {
        /** The chickens' yard. */
        const val HOME = 25
    }
}
