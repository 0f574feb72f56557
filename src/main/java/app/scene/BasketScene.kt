/*
 * A grandpa state for picking mushrooms. It attaches a basket skin, walks to location point 36,
 * and then keeps queueing random picking animations and short shuffles around that point. When the
 * "rain" event arrives, or once idle time passes 120, it walks home and completes. Rain also
 * switches the gait to run, and the listener registered in setup() is removed with the skin on
 * detach.
 */
package app.scene

import actions.AnimationAction
import actions.CompleteAction
import actions.GaitAction
import actions.MoveAction
import actions.StopWalkAction
import actions.WalkAction
import character.ActorBase
import character.CharacterScript
import choice.WeightedChoice
import math.MathUtil
import events.EventHub.Event
import events.EventHub.Listener as EventListener
import geom.Vector2
import picker.WeightedPicker

class BasketScene : GrandpaState("grandpa_mushrooms"), EventListener {

    private var rainStarted = false

    /**
     * Position of point 36, cached in setup(); chooseActions() measures how far the actor has
     * drifted from it.
     */
    private var currentPosition = Vector2(0f, 0f)

    private val pathIndex = 36

    override fun onShow() {
        super.onShow()
        setBack("basket", "animation", 1f)
    }

    override fun onDetach() {
        super.onDetach()
        skins.removeSkin("basket")
        events.removeListener(this)
    }

    override fun setup() {
        currentPosition = locations().getPoint(pathIndex).position
        // If step 1 is completed the actor is placed on the point; otherwise any queued actions
        // are dropped and it walks there, speaking first when able.
        if (hasCompleted(1)) {
            position = currentPosition
        } else {
            clearActions()
            if (this.mood.canSpeak() && !skins.isEmpty()) {
                addAction(SpeakAction())
            }
            addAction(WalkAction(pathIndex))
        }
        skins.setEnabled(true)
        // The basket skin is attached whether or not the walk is skipped.
        skins.attachSkin(1, 1, "basket", null, 0.0f, 1f, Vector2(0f, -45f))
        super.setup()
        events.addListener("rain", this)
    }

    fun onRainEvent(e: Event) {
        if (e.type == "rain") {
            rainStarted = true
            addAction(GaitAction("run"))
        }
    }

    override fun chooseActions() {
        // Despite its name, notWalking is false once rain has started or idle time exceeds 120,
        // and that case sends grandpa home.
        val notWalking = !(rainStarted || idleTime > 120)
        if (!notWalking) {
            addAction(WalkAction(ActorBase.HOME_POINT))
            addAction(StopWalkAction())
            addAction(this.homeAction)
            addAction(CompleteAction())
            // Resets the walk scale that the shuffle branch below lowers to 0.6.
            walk.setWalkScale(1f)
            return
        }
        // equal chances: 0 plays nothing extra
        val anims = arrayOf(
            WeightedChoice(1f, 0),
            WeightedChoice(1f, 1),
            WeightedChoice(1f, 2))
        // Each of 0, 1 and 2 has weight 1, so each is picked a third of the time.
        val index: Int = WeightedPicker<Number>(anims).pick().toInt()
        when(index) {
            1 -> {
                addAction(AnimationAction("pluck_the_mushroom/it_seemed"))
            }
            2 -> {
                addAction(AnimationAction("pluck_the_mushroom/pluck_the_mushroom"))
            }
        }
        // dx is the cached point's x minus the current x. Facing direction 1 with dx above 700, or
        // facing the other way with dx below 0, queues a turn. Otherwise the actor shuffles to an
        // offset of -dx ∓ 50 from the point at 0.6 walk scale; for example, dx = 200 facing 1
        // gives a target x of -250.
        val dx = currentPosition.toArray()[0] - position.toArray()[0]
        val right = actor.direction == 1
        if (dx > 700f && right || dx < 0f && !right) {
            val c = MathUtil.opposite(actor.direction)
            addAction(CharacterScript.TurnAction(c))
        } else {
            val offset = if(right) -50 else 50
            val action = MoveAction(pathIndex, MoveAction.Mode.MOVE_OFFSET)
            action.target = Vector2(-dx + offset, 0f)
            addAction(action)
            walk.setWalkScale(0.6f)
        }
    }

    override fun onEvent(e: Any) {
        onRainEvent(e as Event)
    }

    override fun mapWalkAnimation(walkAnim: String, backDirection: Boolean): String? {
        // Both picking animations map to "rotation/0" when turning back and to null otherwise.
        return if (walkAnim == "pluck_the_mushroom/it_seemed" || walkAnim == "pluck_the_mushroom/pluck_the_mushroom") {
            if (backDirection) {
                "rotation/0"
            } else {
                null
            }
        } else {
            super.mapWalkAnimation(walkAnim, backDirection)
        }
    }

    companion object

}
