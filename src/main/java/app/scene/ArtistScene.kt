/*
 * A grandpa state that walks to a painting spot, plays a painting routine and then goes home. It
 * has two variants: variant 1 sends an interaction request and stays only if grandma answers with
 * 1 or step 2 is already completed; otherwise it drops to variant 0. setup() must run first. It
 * settles the variant, registers the listener and queues the walk, then chooseActions() queues the
 * painting steps and the fixed trip home ending in CompleteAction. The overrides for transitions,
 * walk picking and speed keep the artist walk animations moving at walk speed and cut several
 * transitions with zero blend.
 */
package app.scene

import actions.AnimationEventState
import actions.CompleteAction
import actions.MoveAction
import actions.StopWalkAction
import actions.WalkAction
import character.ActorBase
import choice.WeightedChoice
import core.DebugFlags
import math.MathUtil
import events.EventHub.Event
import events.EventHub.Listener as EventListener
import game.scene.grandpa.ActorPair
import game.scene.grandpa.MonaLisaViewing
import geom.Vector2
import naming.SpineAnimationNames
import rs.core.log

/**
 * variant is a var because setup() can lower it from 1 to 0, and every later method branches on
 * the value it was left at.
 */
class ArtistScene(private var variant: Int) : GrandpaState("grandpa_artist"), EventListener {

    /**
     * Holds the value from grandma's last interaction_response. It stays 0 until one arrives, and
     * only 1 starts the Mona Lisa pair.
     */
    private var interactionResult = 0
    /**
     * True only between PlayAnimationAction starting "artist/monalisa/start" and the start of the
     * next PlayAnimationAction, which flips the facing and clears it.
     */
    private var monalisaStarted = false

    /**
     * Ignores other event types and any sender whose actor is not grandma. checkNotNull throws
     * IllegalStateException if a response arrives with no sender.
     */
    fun onInteractionResponse(e: Event) {
        if (DebugFlags.debug && this.isLogging) {
            log("===" + actor.name + ".onEvent(" + e.type + ")")
        }
        if (e.type == "interaction_response") {
            val partner = checkNotNull(e.sender)
            if (partner.actor != villageLife.grandma) {
                return
            }
            interactionResult = e.value
            if (interactionResult == 1) {
                // The pair is kept in actorPair so that chooseActions() can finish it if it is
                // still running.
                actorPair = MonaLisaViewing(this, partner, ActorPair.StartMode.NONE).also { it.start() }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Unregisters the listener added in setup(), so responses stop reaching a detached scene.
        events.removeListener(this)
    }

    override fun setup() {
        setIdleSpeed(1.2f)
        setTransitionBlend(0.1f)
        // Walk speed per animation comes from computeWalkSpeed, which replaces the speed passed
        // in.
        walk.speedProvider = { animationName, speed -> computeWalkSpeed(this, animationName, speed) }
        if (variant == 1) {
            events.addListener("interaction_response", this)
            val request = Event("interaction_request", this, interactionTarget)
            events.send(request)
            // fall back to the summer tree variant
            if (!hasCompleted(2) && interactionResult == 0) {
                // The downgrade happens only when step 2 is not completed and no response has set
                // interactionResult by the time send() returns. In that case variant 0 uses 46 and
                // (0, 0) below instead of 7 and (-100, -20).
                variant = 0
            }
        }
        // The end target is chosen after the possible downgrade, so it always matches the final
        // variant.
        val endAnimation: Int
        val endPosition: Vector2
        if (variant == 1) {
            endAnimation = 7
            endPosition = Vector2(-100f, -20f)
        } else {
            endAnimation = 46
            endPosition = Vector2(0f, 0f)
        }
        // Once step 1 is completed, the walk is skipped: the actor faces direction 1 and is placed
        // straight at the end target.
        if (hasCompleted(1)) {
            setDirection(1)
            placeAt(endAnimation, endPosition)
        } else {
            resetPosition(1)
            if (variant == 1) {
                // Only variant 1 walks to point 9 before heading to the end target.
                addAction(WalkAction(9))
            }
            addAction(WalkAction(endAnimation, endPosition, true))
        }
    }

    override fun chooseActions() {
        // A pair still running from the Mona Lisa response is finished before new actions are
        // queued, and actorPair is always cleared.
        if (actorPair != null && !actorPair!!.isFinished) {
            actorPair?.finish()
        }
        actorPair = null
        // Variant 0 queues the start animation and six painting steps, with a 1-in-3 chance of the
        // matching idle entry before each step, and then the finish animation. For example, if
        // nextInt(3) returns 0 only at i = 2, seven step animations are queued.
        if (variant == 0) {
            addAction(PlayAnimationAction("artist/start"))
            for (i in 0 until 6) {
                // insert "idle"
                if (randomSource.nextInt(3) == 0) {
                    addAction(PlayAnimationAction(summerTreeIdleAnims.get(i)))
                }
                addAction(PlayAnimationAction(summerTreePaintAnims.get(i)))
            }
            addAction(PlayAnimationAction("artist/summer_tree/finish"))
        }
        // Every variant ends the same way: move home, stop walking, play a home-in that cannot be
        // interrupted with a per-variant pair of animations, then complete.
        addAction(MoveAction(ActorBase.HOME_POINT, MoveAction.Mode.MOVE))
        addAction(StopWalkAction())
        val action = Grandpa.HomeInBehavior(grandpa)
        action.setInterruptible(false)
        action.setAnimations(if (variant == 1) Pair("artist/monalisa/home_in", "artist/home_in") else Pair("artist/summer_tree/home_in", "artist/home_in"))
        addAction(action)
        addAction(CompleteAction())
    }

    /**
     * Plays one animation once on track 0 and advances that track each update, without moving the
     * actor.
     */
    inner class PlayAnimationAction(private val animationId: String) : AnimationEventState() {

        override fun label() = "action($animationId)"

        override fun start() {
            // Zeroes all three velocity components in place so that no walking motion carries over
            // into the animation.
            val vel = movement.velocity()
            vel.array()[0] = 0f
            vel.array()[1] = 0f
            vel.array()[2] = 0f
            // The action right after "artist/monalisa/start" turns the actor to the opposite
            // direction before playing.
            if (monalisaStarted) {
                monalisaStarted = false

                setDirection(MathUtil.opposite(direction))
            }
            monalisaStarted = animationId == "artist/monalisa/start"
            grandpa().play(0, animationId, false)
        }

        override fun update(dt: Float) {
            advance(0, dt)
        }

    }

    override fun onEvent(e: Any) {
        // The cast throws ClassCastException for anything that is not an Event.
        onInteractionResponse(e as Event)
    }

    /**
     * Returns zero blend when starting "artist/start" from nothing, into home_out, into either
     * home_in, out of monalisa start or finish, and for the listed finish-to-walk pairs. For
     * example, "artist/summer_tree/finish" to "artist/summer_tree/walk2" snaps. All other pairs
     * defer to the parent.
     */
    override fun transitionDuration(cur: String, next: String): Float {
        if (cur == "" && next == "artist/start") {
            return 0f
        }
        if (next == "artist/home_out") {
            return 0f
        }
        if (cur == "artist/summer_tree/finish" && next == "artist/summer_tree/walk2" || cur == "artist/monalisa/finish" && next == "artist/monalisa/diagonal_walk_from_45" ||
            cur == "artist/summer_tree/finish" && next == "artist/diagonal_walk_from_45") {
            return 0f
        }
        if (cur == "artist/monalisa/start") {
            return 0f
        }
        return if (next == "artist/summer_tree/home_in" || next == "artist/monalisa/home_in" || cur == "artist/monalisa/finish" || next == "artist/monalisa/finish") {
            0f
        } else super.transitionDuration(cur, next)
    }

    override fun getSpeedFor(track: Int, animationName: String): Float {
        // Artist walk animations run at walk.baseSpeed; anything else uses the parent's speed.
        return if (isWalkAnimation(animationName)) walk.baseSpeed else super.getSpeedFor(track, animationName)
    }

    override fun homeOutAnimations(variant: Int): Pair<String, String> {
        // Only variant 1 is supported; any other throws IllegalArgumentException.
        if (variant != 1) {
            throw IllegalArgumentException("Failed requirement.")
        }
        return Pair("artist/home_out", "artist/home_out")
    }

    /**
     * Only walk mode is handled here, split at f = 20. For example, with backDirection true, f =
     * 10, direction 2 and variant 0, it picks "artist/summer_tree/walk2"; with f = 30 it picks
     * "artist/diagonal_walk_45" in any variant.
     */
    override fun pickWalkAnimation(f: Float, backDirection: Boolean): String {
        val name: String = if (walk.getMode() == "walk") {
            if (backDirection) {
                if (f < 20f) {
                    if (direction != 1) {
                        if (variant == 1) "artist/monalisa/walk2" else "artist/summer_tree/walk2"
                    } else {
                        "artist/walk"
                    }
                } else {
                    "artist/diagonal_walk_45"
                }
            } else if (f < 20f) {
                "artist/walk"
            } else {
                if (variant == 1) {
                    "artist/monalisa/diagonal_walk_from_45"
                } else {
                    "artist/diagonal_walk_from_45"
                }
            }
        } else {
            super.pickWalkAnimation(f, backDirection)
        }
        return name
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
    }

    /**
     * "artist/monalisa/walk2" is not in this list, so getSpeedFor does not give it baseSpeed,
     * while computeWalkSpeed names it separately.
     */
    private fun isWalkAnimation(animationName: String): Boolean {
        return animationName == "artist/walk" ||
            animationName == "artist/summer_tree/walk2" ||
            animationName == "artist/diagonal_walk_45" ||
            animationName == "artist/monalisa/diagonal_walk_from_45" ||
            animationName == "artist/diagonal_walk_from_45"
    }

    companion object {

        @JvmStatic
        private fun computeWalkSpeed(scene: ArtistScene, animationName: String, speed: Float): Float {
            return if (scene.isWalkAnimation(animationName) || animationName == "artist/monalisa/walk2") {
                scene.walk.walkSpeed * scene.walk.baseSpeed
            } else {
                Float.NaN
            }
        }

        /**
         * These name arrays are built once per class. The Mona Lisa idle set has 7 entries, while
         * the other three sets have 6.
         */
        private val summerTreePaintAnims = SpineAnimationNames.names("artist/summer_tree/paint_", 6, 1)

        private val summerTreeIdleAnims = SpineAnimationNames.names("artist/summer_tree/idle_", 6, 1)

        private val monalisaPaintAnims = SpineAnimationNames.names("artist/monalisa/paint_", 6, 1)

        private val monalisaIdleAnims = SpineAnimationNames.names("artist/monalisa/idle_", 7, 1)

        /** @return the Mona Lisa 'paint_' animation names, count=6 */
        fun getMonalisaPaintAnims(): Array<String> {
            return monalisaPaintAnims
        }

        fun getMonalisaIdleAnims(): Array<String> {
            return monalisaIdleAnims
        }
    }

}
