/*
 * A grandpa state that mows in back-and-forth lines. setup() picks a start offset at 0.4–0.6 of
 * the way along the x gap between location points 0 and 2, and either places grandpa there or
 * queues a move and a turn. On each chooseActions() call it starts mowing or continues, turning
 * when the actor is more than 125 from where the current line began. Rain or idle time over 180
 * ends the loop with the finish animation, the mower skin, the walk home and completion. mowSpeed
 * ties forward motion to the phase of the looping mow animation, and the transition overrides
 * smooth the start and finish.
 */
package app.scene

import actions.AnimationAction
import actions.AnimationEventState
import actions.ClearTracksAction as ClearAnimationAction
import actions.CompleteAction
import actions.MoveAction
import actions.StopWalkAction
import actions.WaitAction
import actions.WalkAction
import character.ActorBase
import anim.AnimationSets
import character.CharacterScript
import math.MathUtil
import events.EventHub.Event
import events.EventHub.Listener as EventListener
import geom.Vector2
import kotlin.math.abs
import kotlin.math.sqrt

class MowerScene : GrandpaState("grandpa_mow"), EventListener {

    private var rainStarted = false

    /**
     * Mirrors the last call to showMower.
     */
    private var mowerShown: Boolean = false

    /**
     * x where the running MowAction started; its covered distance is measured from here.
     */
    private var lastPosition = Vector2(0f, 0f)

    /**
     * Position recorded by the last BeginLineAction; chooseActions() compares the actor's x
     * against it to decide on turning.
     */
    private var targetPosition = Vector2(0f, 0f)

    override fun onShow() {
        super.onShow()
        setBack("mower", "animation", 1f)
    }

    override fun onDetach() {
        super.onDetach()
        events.removeListener(this)
        showMower(false)
    }

    override fun setup() {
        skins.setEnabled(true)
        walk.speedProvider = { animationName, speed -> mowSpeed(this, animationName, speed) }
        // f lies in [0.4, 0.6). For example, if point 0 is 500 to the right of point 2 and f =
        // 0.5, the offset x is 250. Only the x component is used below.
        val f = randomSource.nextFloat() * 0.2f + 0.4f
        val buttonOffset = locations().getPoint(0).position.minus(locations().getPoint(2).position).times(f)
        if (hasCompleted(1)) {
            // With step 1 completed, grandpa is placed at point 0 shifted by that x and faces
            // direction 2.
            placeAt(0, Vector2(buttonOffset.x))
            setDirection(2)
        } else {
            if (randomSource.nextInt(5) == 0) {
                queueIntro()
            }
            addAction(ShowMowerAction(true))
            clearActions()
            if (this.mood.canSpeak() && !skins.isEmpty()) {
                addAction(SpeakAction())
            }
            // Moves to point 0 shifted by the same x, then turns to direction 2.
            val moveAction = MoveAction(0, MoveAction.Mode.MOVE_OFFSET)
            moveAction.target = Vector2(buttonOffset.x)
            addAction(moveAction)
            addAction(CharacterScript.TurnAction(2))
        }
        super.setup()
        events.addListener("rain", this)
    }

    private fun queueIntro() {
        // Queues, in order: an optional speech, a track clear, the "forgot something" animation, a
        // turn to direction 1, a stop, the home action and a 1000 wait.
        clearActions()
        if (this.mood.canSpeak() && !skins.isEmpty()) {
            addAction(SpeakAction())
        }
        addAction(ClearAnimationAction())
        addAction(AnimationAction("mini_scene/forgot_something"))
        addAction(CharacterScript.TurnAction(1))
        addAction(StopWalkAction())
        addAction(this.homeAction)
        addAction(WaitAction(1000))
    }

    /**
     * Adds the mower skin with a fixed (-7, 90) offset rotated by -162, matching the skin's own
     * -162 rotation, or removes it by name.
     */
    private fun showMower(show: Boolean) {
        mowerShown = show
        if (show) {
            val base = Vector2(-7f, 90f)
            val offset = base.rotate(-162f)
            skins.addSkin(0, 0, "mower", null, 0.0f, -1.0f, offset, Vector2(0.0f), 0.0f, -162.0f)
        } else {
            skins.removeSkin("mower")
        }
    }

    /**
     * Finishes inside start(), so showing or hiding the mower takes no time in the action queue.
     */
    inner class ShowMowerAction(private val visible: Boolean) : AnimationEventState() {
        override fun label() = "showMower"

        override fun start() {
            showMower(visible)
            finish()
        }
    }

    /**
     * Marks the start of a mowing line by storing the current position, then finishes at once.
     */
    inner class BeginLineAction : AnimationEventState() {
        override fun label() = "beginLine"

        override fun start() {
            targetPosition = position
            finish()
        }
    }


    /**
     * Loops "mow/mow" on track 0 and moves along the sign of the facing each update. It finishes
     * when the x covered reaches distance, when rain has started, or when idle time exceeds 180.
     * For example, with distance 150, starting at x = 100 and now at 252, dx = 152 ends it.
     */
    inner class MowAction(private val distance: Int) : AnimationEventState() {

        override fun label() = "mows($distance)"

        override fun start() {
            lastPosition = position
            this@MowerScene.grandpa().play(/* track= */0, "mow/mow", /* repeat= */true)
        }

        override fun update(dt: Float) {
            val direction = MathUtil.sign(this@MowerScene.direction)
            val speed = walk.speed
            // The movement duration is used only while walk speed is positive; otherwise a fixed 6
            // is passed.
            val speedMs = if (speed > 0f) movement.getDuration() else 6f
            movement.move(Vector2(speed * direction, 0f), speedMs, dt)

            val position = actor.worldX
            val dx = abs(position - lastPosition.toArray()[0])
            if (rainStarted || distance <= dx || idleTime > 180f) {
                finish()
            }
        }

    }

    fun onRainEvent(e: Event) {
        if (e.type == "rain") {
            rainStarted = true
        }
    }

    override fun chooseActions() {
        val mowingAnims = AnimationSets.group("mow/mow")
        // Grandpa counts as already mowing when track 0's current walk animation belongs to the
        // "mow/mow" group.
        val isMowing = mowingAnims.contains(walk.animations()[0])
        if (!(rainStarted || idleTime > 180)) {
            // The chance of a sweat animation is sqrt(1 - mood.level); for example, a level of
            // 0.75 gives 0.5.
            val badMood = sqrt(1 - mood.level)
            val showSweat = randomSource.nextFloat() < badMood
            if (isMowing) {
                // More than 125 right of the line start turns to direction 1, and more than 125
                // left turns to direction 2. Each turn begins a new line and then mows 150. Inside
                // that band grandpa keeps mowing 150, split 75 and 75 around a sweat animation
                // when sweat was rolled.
                val dx = actor.worldX - targetPosition.toArray()[0]
                if (dx > 0 && abs(dx) > 125) {
                    if (showSweat) {
                        addAction(AnimationAction("mow/mow_sweat"))
                    }
                    addAction(CharacterScript.TurnAction(1))
                    addAction(BeginLineAction())
                    addAction(MowAction(150))
                } else if (dx < 0 && abs(dx) > 125) {
                    if (showSweat) {
                        addAction(AnimationAction("mow/mow_sweat"))
                    }
                    addAction(CharacterScript.TurnAction(2))
                    addAction(BeginLineAction())
                    addAction(MowAction(150))
                } else {
                    if (showSweat) {
                        addAction(MowAction(75))
                        addAction(AnimationAction("mow/mow_sweat"))
                        addAction(MowAction(75))
                    } else {
                        addAction(MowAction(150))
                    }
                }
            } else {
                // Mowing has not begun yet, so the mower skin is hidden, the start animation plays
                // and the first line begins.
                addAction(ShowMowerAction(false))
                addAction(AnimationAction("mow/mow_start2"))
                addAction(BeginLineAction())
                if (showSweat) {
                    addAction(MowAction(75))
                    addAction(AnimationAction("mow/mow_sweat"))
                    addAction(MowAction(75))
                } else {
                    addAction(MowAction(150))
                }
            }
        } else {
            // Leaving reverses the start: play the finish animation, show the mower skin again,
            // then walk home and complete.
            addAction(AnimationAction("mow/mow_finish2"))
            addAction(ShowMowerAction(true))
            addAction(WalkAction(ActorBase.HOME_POINT))
            addAction(StopWalkAction())
            addAction(this.homeAction)
            addAction(CompleteAction())
        }
    }

    override fun transitionDuration(cur: String, next: String): Float {
        // Leaving the finish group blends over 0.1 and entering the start group snaps with 0;
        // other pairs defer to the parent.
        if (AnimationSets.group("mow/mow_finish2").contains(cur)) {
            return 0.1f
        }
        return if (AnimationSets.group("mow/mow_start2").contains(next)) {
            0f
        } else super.transitionDuration(cur, next)
    }

    override fun transitionAnimations(cur: String, next: String): Array<String>? {
        // After the finish animation, a rotation animation is inserted before either diagonal
        // walk; any other next animation gets none from this override.
        if (cur == "mow/mow_finish2") {
            return if (next == "walk/diagonal_walk_45") {
                arrayOf("rotation_walk/0_to_45")
            } else if (next == "walk/diagonal_walk_from_45") {
                arrayOf("rotation_walk/0_to_back45")
            } else null
        }
        return super.transitionAnimations(cur, next)
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
    }

    override fun onEvent(e: Any) {
        onRainEvent(e as Event)
    }

    override fun mapWalkAnimation(walkAnim: String, backDirection: Boolean): String? {
        // Turning back maps the "forgot something" animation and the finish animation to
        // "rotation/0", and maps the mow animations to "mow/rotation". Forward motion maps all of
        // them to null.
        return when (walkAnim) {
            "mini_scene/forgot_something", "mow/mow_finish2" -> {
                if (backDirection) {
                    "rotation/0"
                } else {
                    null
                }
            }
            "mow/mow", "mow/mow_sweat" -> {
                if (backDirection) {
                    "mow/rotation"
                } else {
                    null
                }
            }
            else -> {
                super.mapWalkAnimation(walkAnim, backDirection)
            }
        }
    }

    companion object {

        // Grandpa only moves forward during the pushing part of the mow cycle
        @JvmStatic
        private fun mowSpeed(scene: MowerScene, name: String, speed: Float): Float {
            // checkNotNull throws if track 0 has no current entry. The fraction is the position
            // within one loop of the track. For example, trackTime 7.7 over duration 4.7 gives
            // about 0.638, which lies inside 28/47 to 40/47 (about 0.596 to 0.851), so the speed
            // is walkSpeed times 0.4.
            val current = checkNotNull(scene.getSpine().getState().getCurrent(0))
            var mowerSpeed = Float.NaN
            val fraction = current.trackTime / current.trackDuration % 1f
            if (name == "mow/mow") {
                mowerSpeed = if (fraction in (28f / 47f)..(40f / 47f)) {
                    scene.walk.walkSpeed * 0.4f
                } else {
                    0f
                }
            }
            // Returns 0 outside that window and NaN for any animation other than "mow/mow",
            // including "mow/mow_sweat".
            return mowerSpeed
        }
    }

}
