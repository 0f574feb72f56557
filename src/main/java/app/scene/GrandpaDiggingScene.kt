/*
 * Runs a grandpa scene in which the character digs trenches and holes, built as a queue of actions
 * that the base state runs in order. onStart picks a dig spot, queues the walk there and
 * subscribes to rain events. buildTimeline then queues the next batch of actions, choosing by the
 * fixed random phase, the current animation, rain, elapsed time and distance dug. The inner action
 * classes share this scene's fields (positions, flags and prop visibility), so one action can
 * leave state that a later action reads. Spine track listeners turn "snd_" events into sounds, and
 * a speed function makes the digger advance only within part of each dig loop.
 */
package app.scene

import events.EventHub as EventBus
import geom.Vector2
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import actions.AnimationEventState
import actions.FinishAction
import actions.GaitAction
import actions.MoveAction
import actions.StopWalkAction
import actions.WaitAction
import character.ActorBase
import spine.SpineActor
import kotlin.math.abs
import kotlin.math.sign

class GrandpaDiggingScene : GrandpaState("grandpa_digging"), EventBus.Listener {
    companion object

    private val diggingAnimations = arrayOf("diging/dig", "diging/dig_start2", "diging/dig_treasure", "diging/dig_finish2", "diging/rotation", "diging/dig_sweat", "diging/dig_hole", "diging/throw_out_oil", "diging/throw_out_shovel", "diging/throw_out_treasure", "diging/climb_out", "diging/climb_out_shovel", "diging/climb_out_treasure", "diging/hole_shovel", "diging/hole_treasure", "mini_scene/scratch_head", "mini_scene/forgot_something")
    private val spineAnimationNames = arrayOf("dig_hole", "idle", "oil_jet")
    /**
     * Either 0 or 1, fixed for this scene instance. Phase 0 digs trenches back and forth across
     * repeated timeline builds, while phase 1 digs one line and then one hole before leaving.
     */
    private val phase = randomizer().nextInt(2)
    /**
     * Set by onStart to the spot's point, then reset by each DigAction.start to the current
     * position. DigAction measures travelled distance from its x value.
     */
    private var targetPosition = Vector2(0f, 0f)
    /**
     * Start of the current dig line, set by BeginLineAction. buildTimeline turns the digger around
     * once it is more than 125 units from this x.
     */
    private var digPosition = Vector2(0f, 0f)
    /**
     * Set only by handleRainEvent. It ends any running DigAction and makes the next buildTimeline
     * queue the leave sequence.
     */
    private var isRaining = false
    private var fadingOut = false
    /**
     * Location id of the dig site, either 36 or 20, chosen in onStart.
     */
    private var spot = 0

    private var oilJet: SpineActor? = null
    /**
     * These three flags mirror which props are attached, so the update functions below only call
     * attach or detach when visibility changes.
     */
    private var leftShovelShown = false
    private var rightShovelShown = false
    private var chestShown = false

    inner class ShowSpadeAction(private val spadeVisible: Boolean) : AnimationEventState() {
        private val label = "showSpade($spadeVisible)"

        override fun label() = label

        override fun start() {
            // Completes right away, so the queue moves straight on to the next action in the same
            // step.
            updateLeftShovel(spadeVisible)
            complete()
        }
    }

    inner class ShowTreasureAction : AnimationEventState() {
        private val label = "treasure"

        override fun label() = label

        override fun start() {
            // Plays once, without looping. The chest prop is attached through the callback passed
            // to playUntil.
            animator().play(0, "diging/dig_treasure", false)
        }

        override fun update(deltaSeconds: Float) {
            playUntil(0, deltaSeconds) {
                updateChest(true)
            }
        }
    }

    inner class BeginLineAction : AnimationEventState() {
        private val label = "beginLine"

        override fun label() = label

        override fun start() {
            // Remembers where this line of digging began, so buildTimeline can measure how far the
            // digger has strayed.
            digPosition = position()
            complete()
        }
    }

    inner class DigAction(private val distance: Int) : AnimationEventState() {
        private val label = "digs($distance)"

        override fun label() = label

        override fun start() {
            // Distance is measured from where this dig begins, not from the spot. With
            // targetPosition.x at 100, a distance of 10 and the actor at x 112, travelled is 12,
            // so the action completes.
            targetPosition = position()
            val trackEntry = animator().play(0, "diging/dig", true)
            setTrackListener(trackEntry)
        }

        override fun update(deltaSeconds: Float) {
            val walkDirection = moveDirection().sign.toFloat()
            val rawSpeed = motion().walkSpeed()
            // A walk speed of zero falls back to a fixed approach rate of 6.
            val rate = if (rawSpeed > 0f) velocity().rate() else 6.0f
            velocity().approach(Vector2(rawSpeed * walkDirection, 0f), rate, deltaSeconds)
            val travelled = abs(actor().worldX - targetPosition.toArray()[0])
            // The dig also stops on rain or after 180 elapsed time units, even if the distance has
            // not yet been covered.
            if (isRaining || elapsedTime() > 180f || travelled >= distance) {
                complete()
            }
        }
    }

    inner class DigDeepAction(private val depth: Int) : AnimationEventState() {
        private val label = "digDeep"

        override fun label() = label

        override fun start() {
            // The depth (0 to 3, drawn at random in buildTimeline) selects which ending is chained
            // onto this animation's completion: climb out, oil jet, treasure or shovel.
            val trackEntry = animator().play(0, "diging/dig_hole", false)
            setTrackListener(trackEntry)
            oilJet?.direction = actor().direction
            findOilJetSpine()?.apply {
                // With a zero default mix, the oil jet's dig_hole animation starts without
                // blending from its previous pose.
                defaultMix = 0.0f
                setAnimation(0, "dig_hole", false)
            }
            when (depth) {
                0 -> trackEntry?.runOnComplete { finishClimbOut() }
                1 -> trackEntry?.runOnComplete { finishOilJet() }
                2 -> trackEntry?.runOnComplete { finishTreasureDig() }
                3 -> trackEntry?.runOnComplete { finishShovelDig() }
            }
        }

        private fun finishClimbOut() {
            animator().play(0, "diging/climb_out", false)
            updateLeftShovel(false)
        }

        private fun finishOilJet() {
            animator().play(0, "diging/throw_out_oil", false)
            animator().addAnimation(0, "mini_scene/scratch_head", false, true)
            findOilJetSpine()?.setAnimation(0, "oil_jet", false)
            updateLeftShovel(false)
        }

        private fun finishTreasureDig() {
            // Listeners go on the throw-out and hole animations so that their "snd_" events play
            // sounds. The climb-out animations queued between them get no listener.
            setTrackListener(animator().play(0, "diging/throw_out_treasure", false))
            animator().addAnimation(0, "diging/climb_out_treasure", false, true)
            animator().addAnimation(0, "diging/hole_treasure", false, true)
            updateLeftShovel(false)
        }

        private fun finishShovelDig() {
            setTrackListener(animator().play(0, "diging/throw_out_shovel", false))
            animator().addAnimation(0, "diging/climb_out_shovel", false, true)
            setTrackListener(animator().addAnimation(0, "diging/hole_shovel", false, true))
        }

        override fun update(deltaSeconds: Float) {
            // Each frame the oil jet is made visible and moved to the actor's position, raised 4
            // units on y.
            oilJet?.let {
                it.setVisible(true)
                it.worldX = actor().worldX
                it.worldY = actor().worldY + 4.0f
                it.worldZ = actor().worldZ
            }
            playUntil(0, deltaSeconds, ::onDigReached)
        }

        private fun onDigReached() {
            // Starts the oil jet fade in onUpdate. Depth 2 attaches the chest, and depth 3
            // attaches shovels through both update functions.
            fadingOut = true
            when (depth) {
                2 -> updateChest(true)
                3 -> {
                    updateLeftShovel(true)
                    updateRightShovel(true)
                }
            }
        }
    }

    /**
     * Returns null when the oil jet actor has not been loaded yet.
     */
    private fun findOilJetSpine(): SpineObject? = oilJet?.let { it.spineObject() }

    private fun setTrackListener(entry: SpineTrackEntry?) {
        // A null entry is skipped. Only the event type and event name are passed on.
        entry?.setListener { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
            onTrackEvent(type, eventName)
        }
    }

    // Spine events named "snd_<name>" play the matching sound file
    private fun onTrackEvent(type: Int, eventName: String) {
        // Only Spine events (type 5) play sounds. "snd_step" plays "step.ogg", because substring(4)
        // strips the "snd_" prefix.
        if (type == 5 && eventName.startsWith("snd_")) {
            soundPlayer().playSound(eventName.substring(4) + ".ogg")
        }
    }

    inner class PlayAnimationAction(private val animName: String) : AnimationEventState() {
        private val label = "action($animName)"

        override fun label() = label

        override fun start() {
            animator().play(0, animName, false)
        }

        override fun update(deltaSeconds: Float) {
            playTrack(0, deltaSeconds)
        }
    }

    private fun updateRightShovel(shown: Boolean) {
        if (shown == rightShovelShown) {
            return
        }
        rightShovelShown = shown
        if (shown) {
            // Same arguments as the left shovel except the first attach argument. Repeated calls
            // with the same value return early.
            props().attach(1, 0, "shovel", null, 0f, 1f, Vector2(-65f, 55f).rotate(-130f), Vector2(0f), 0f, 130f)
        } else {
            props().detach("shovel")
        }
    }

    private fun updateLeftShovel(shown: Boolean) {
        if (shown == leftShovelShown) {
            return
        }
        leftShovelShown = shown
        if (shown) {
            props().attach(0, 0, "shovel", null, 0f, 1f, Vector2(-65f, 55f).rotate(-130f), Vector2(0f), 0f, 130f)
        } else {
            props().detach("shovel")
        }
    }

    private fun updateChest(shown: Boolean) {
        if (shown == chestShown) {
            return
        }
        chestShown = shown
        if (shown) {
            props().attach(0, 2, "chest", null, 0f, 1f, Vector2(0f, 10f))
        } else {
            props().detach("chest")
        }
    }

    override fun onLoad() {
        super.onLoad()
        loadSpineActor("chest", "animation", 1f)
        loadSpineActor("shovel", "animation", 1f)
        // The oil jet is loaded at the actor's scale and placed on layer 1, while the chest and
        // shovel use scale 1.
        loadSpineActor("diging_add", "oil_jet", actor().scale).apply {
            setLayerIndex(1)
            oilJet = this
        }
    }

    override fun buildTimeline() {
        // True only when track 0 is already looping "diging/dig", that is, when a dig from an
        // earlier build is still running.
        val shouldContinueDigging = listOf("diging/dig").contains(motion().currentAnimationNames()[0])
        // Rain or a long elapsed time wins over the phase: the digger finishes, shows the spade,
        // walks back past the spot and home, then leaves.
        if (isRaining || elapsedTime() > 180f) {
            addAction(PlayAnimationAction("diging/dig_finish2"))
            addAction(ShowSpadeAction(true))
            addAction(MoveAction(spot, MoveAction.MoveMode.MOVE))
            addAction(MoveAction(ActorBase.HOME_POINT))
            addAction(StopWalkAction())
            addAction(createLeaveAction())
            addAction(FinishAction())
            return
        }
        when (phase) {
            0 -> if (shouldContinueDigging) {
                // Gives a 1 in 5 chance of ending with the treasure animation and leaving.
                when (randomizer().nextInt(5)) {
                    0 -> {
                        addAction(ShowTreasureAction())
                        addAction(MoveAction(spot, MoveAction.MoveMode.MOVE))
                        addAction(MoveAction(ActorBase.HOME_POINT))
                        addAction(StopWalkAction())
                        addAction(createLeaveAction())
                        addAction(FinishAction())
                    }
                    else -> {
                        // The sweat chance falls as coldness rises. With coldness 0.75 the
                        // threshold is sqrt(0.25) = 0.5, so half the draws play dig_sweat.
                        val threshold = kotlin.math.sqrt(1f - environment().coldness())
                        val sweat = randomizer().nextFloat() < threshold
                        val offsetX = actor().worldX - digPosition.toArray()[0]
                        // Beyond 125 units to the right of the line start, the digger turns with
                        // TurnAction(1) and starts a new line. The branch below does the same on
                        // the left with TurnAction(2).
                        if (offsetX > 0f && abs(offsetX) > 125f) {
                            if (sweat) addAction(PlayAnimationAction("diging/dig_sweat"))
                            addAction(TurnAction(1))
                            addAction(BeginLineAction())
                            addAction(DigAction(10))
                        } else if (offsetX < 0f && abs(offsetX) > 125f) {
                            if (sweat) addAction(PlayAnimationAction("diging/dig_sweat"))
                            addAction(TurnAction(2))
                            addAction(BeginLineAction())
                            addAction(DigAction(10))
                        } else if (sweat) {
                            // When no turn is needed, one 140-unit dig is split into 75 and 65
                            // around the sweat animation.
                            addAction(DigAction(75))
                            addAction(PlayAnimationAction("diging/dig_sweat"))
                            addAction(DigAction(65))
                        } else {
                            addAction(DigAction(140))
                        }
                    }
                }
            } else {
                // Reached when no dig is running yet: the spade is hidden, the digger starts
                // digging, and a short first line is begun.
                addAction(ShowSpadeAction(false))
                addAction(PlayAnimationAction("diging/dig_start2"))
                addAction(BeginLineAction())
                addAction(DigAction(10))
            }
            1 -> {
                addAction(ShowSpadeAction(false))
                addAction(PlayAnimationAction("diging/dig_start2"))
                addAction(BeginLineAction())
                addAction(DigAction(10))
                // nextInt(4) gives a depth from 0 to 3, covering every ending in DigDeepAction.
                addAction(DigDeepAction(randomizer().nextInt(4)))
                addAction(MoveAction(spot, MoveAction.MoveMode.MOVE))
                addAction(MoveAction(ActorBase.HOME_POINT))
                addAction(StopWalkAction())
                addAction(createLeaveAction())
                addAction(FinishAction())
            }
        }
    }

    override fun getTurnAnimation(walkAnim: String, leftSide: Boolean): String? {
        return when {
            // Only the left side gets a turn animation: "diging/rotation" while digging,
            // "rotation/0" for other digging animations. The right side returns null.
            walkAnim == "diging/dig" || walkAnim == "diging/dig_sweat" -> if (leftSide) "diging/rotation" else null
            walkAnim in diggingAnimations -> if (leftSide) "rotation/0" else null
            else -> super.getTurnAnimation(walkAnim, leftSide)
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // Leaving hole_shovel, or entering any of the listed animations, switches with no blend
        // time.
        if (cur == "diging/hole_shovel") {
            return 0f
        }
        if (listOf("diging/dig_start2", "diging/dig_finish2", "diging/throw_out_shovel", "diging/throw_out_treasure").contains(next)) {
            return 0f
        }
        return super.getMixDuration(cur, next)
    }

    override fun onDispose() {
        oilJet?.dispose()
        props().detach("chest")
        props().detach("shovel")
        eventBus().unsubscribe(this)
    }

    override fun onEvent(e: Any) {
        // The cast throws ClassCastException if anything other than an EventBus.Event arrives.
        handleRainEvent(e as EventBus.Event)
    }

    override fun onStart() {
        props().setEnabled(true)
        motion().setSpeedFunction(this::computeDigSpeed)

        var position = Vector2(0f)
        // For spot 20 the stand point is offset from location 20 by 0.99 times its distance from
        // location 3. With point 20 at (300, 0) and point 3 at (100, 0), the offset is (198, 0)
        // and the target is (498, 0).
        spot = listOf(36, 20).random()
        if (spot == 20) {
            val startPoint = locations().byId(20).point()
            val referencePoint = locations().byId(3).point()
            val diff = startPoint.minus(referencePoint)
            position = diff.times(0.99f)
            targetPosition = locations().byId(20).point().add(position)
        } else {
            targetPosition = locations().byId(spot).point()
        }

        // With flag 1 set, the character is placed at the spot directly (plus any offset) and
        // nothing is queued. For spot 20 it also faces direction 2.
        if (hasFlag(1)) {
            placeAt(spot, position)
            if (spot == 20) {
                setDirection(2)
            }
        } else {
            // With a 1 in 5 chance the character first enters, walks to the spot, forgets
            // something, goes home and leaves, then enters again with the spade.
            if (randomizer().nextInt(5) == 0) {
                enqueueEnter()
                queueIntro(spot)
                addAction(ShowSpadeAction(true))
                enqueueEnter()
            } else {
                addAction(ShowSpadeAction(true))
                enqueueEnter()
            }
            if (environment().isCold() && !props().isDressed()) {
                addAction(DressAction())
            }
            if (spot == 20) {
                // Spot 20 is reached through location 3, then by an offset move that uses the same
                // offset computed above.
                addAction(MoveAction(3))
                val moveAction = MoveAction(spot, MoveAction.MoveMode.MOVE_OFFSET)
                moveAction.setOffset(position)
                addAction(moveAction)
            } else {
                addAction(MoveAction(spot))
            }
            addAction(StopWalkAction())
        }
        // Subscribed last. onDispose unsubscribes.
        eventBus().subscribe("rain", this)
    }

    fun handleRainEvent(e: EventBus.Event) {
        if (e.type() == "rain") {
            isRaining = true
            // Each rain event of this type adds another run gait action.
            addAction(GaitAction("run"))
        }
    }

    private fun queueIntro(spot: Int) {
        if (environment().isCold() && !props().isDressed()) {
            addAction(DressAction())
        }
        if (spot == 20) {
            addAction(MoveAction(3))
        } else {
            addAction(MoveAction(spot))
        }
        addAction(StopWalkAction())
        addAction(PlayAnimationAction("mini_scene/forgot_something"))
        addAction(MoveAction(ActorBase.HOME_POINT))
        addAction(StopWalkAction())
        addAction(createLeaveAction())
        // Pauses the queue before the second enqueueEnter that onStart adds after this call.
        addAction(WaitAction(1000))
    }

    // Moves the character only during the shovel-push part of the dig cycle
    private fun computeDigSpeed(animationName: String, speed: Float): Float {
        // checkNotNull throws IllegalStateException if track 0 has no current entry. The modulo
        // keeps the fraction of the current loop: trackTime 2.5 over duration 2 gives 0.25, which
        // is outside the window, so the speed is 0.
        val trackEntry = checkNotNull(mainSpine().state.getCurrent(0))
        val time = trackEntry.trackTime / trackEntry.trackDuration % 1.0f

        return when (animationName) {
            "diging/dig" -> {
                if (time !in 0.59574467f..0.85106385f) {
                    0f
                } else {
                    // Inside the window the digger moves at 40 percent of the base speed. Any
                    // animation other than "diging/dig" returns NaN.
                    motion().baseSpeed() * 0.4f
                }
            }
            else -> Float.NaN
        }
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val oilJetSpine = findOilJetSpine()
        if (fadingOut && oilJetSpine != null) {
            // Alpha drops by dt/1000/9 each update, so a full drop of 1.0 needs dt values summing
            // to 9000. Nothing here clamps alpha at zero.
            oilJetSpine.alpha -= dt.toFloat() / 1000.0f / 9.0f
        }
    }
}
