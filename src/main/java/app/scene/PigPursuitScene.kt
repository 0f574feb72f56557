/*
 * Runs the pig chase: this actor runs along a path through one randomly chosen set of landscape
 * ids, starting just off one side of the screen, while villageLife().pig is shown and kept 200
 * ahead of or behind it in x each frame. Pig sounds play at random intervals, and pausing hides
 * the pig.
 */
package app.scene

import actions.EndActionState
import actions.GaitAction
import actions.MoveAction
import animals.PigActor
import geom.Vector2
import kotlin.random.Random
import math.MathUtil
import picker.IndexPicker
import spine.SpineActor

class PigPursuitScene : GrandpaBaseScene("grandpa_pig_pursuit") {
    /**
     * Chosen once on first use, foreground or background ids with even odds; later reads reuse the
     * same list.
     */
    private val targetsProvider: Lazy<List<Int>> = lazy { computeTargetPositions() }
    private val soundPicker = IndexPicker(2)

    companion object {
    }

    private var nextSoundTime = 0f

    private val pigActor: PigActor
        get() = villageLife().pig

    private val targetPositions: List<Int>
        get() = targetsProvider.value

    /**
     * The parameter is unused; the pig's own spine gets the looping run animation.
     */
    private fun startRunAnimation(l: SpineActor) {
        pigActor.spine().setAnimation(0, "run", true)
    }

    private fun computeTargetPositions(): List<Int> = if (random().nextBoolean()) {
        villageLife().foregroundIds
    } else {
        villageLife().backgroundIds
    }

    override fun createTasks() {
        addAction(EndActionState())
    }

    override fun onLoaded() {
        super.onLoaded()

        pigActor.onLoaded { startRunAnimation(it) }
    }

    override fun onPause() {
        pigActor.visible = false
    }

    override fun onStart() {
        setPathTargets(villageLife().landscapeState.buildPath(targetPositions))

        positionOffset().values()[1] = -30f
        resetPosition()

        addAction(GaitAction("run"))

        // direction is -1 or 1; a positive one starts at screen x 0 and moves to the last target,
        // a negative one starts at the viewport width and moves to the first.
        val direction: Int = random().nextInt(2) * 2 - 1
        val target = Vector2(
            if (direction > 0) 0f else stage().getRenderer().viewport.getWidth(),
            0f
        )

        repeat(5) {
            val worldPosition = locations().project(ownActor().getWorldPositionXZ())
            ownActor().setWorldZ(worldPosition.values()[1] + positionOffset().values()[1])
            ownActor().screenX = container().globalToLocal(target).values()[0]
        }
        ownActor().worldX -= direction * 240f  // Offscreen side of the direction

        setDirection(MathUtil.directionOf(direction))

        val action = MoveAction(if (direction > 0) targetPositions.last() else targetPositions.first())
        addAction(action)
    }

    override fun onUpdate(time: Long) {
        super.onUpdate(time)

        // After each sound the next is scheduled 1 to 3 later, since nextInt(1, 4) excludes 4.
        if (elapsedTime() > nextSoundTime) {
            val sound = soundPicker.next(5) + 1
            soundPlayer().play("pig$sound.ogg")
            nextSoundTime = elapsedTime() + Random.nextInt(1, 4)
        }

        pigActor.visible = true
        pigActor.setDirection(ownActor().getDirection())
        pigActor.setWorldPosition(ownActor().getWorldPosition())
        // Pig x offset: +200 when targetIndex is 2, else -200.
        if (targetIndex == 2) {
            pigActor.worldX += 200f
        } else {
            pigActor.worldX -= 200f
        }
    }
}
