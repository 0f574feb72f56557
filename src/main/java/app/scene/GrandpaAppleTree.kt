/*
 * Drives a scene in which grandpa walks to an apple tree and kicks or shakes it, with the
 * animation, overlay and sounds chosen by the current season. queueTreeActions fills the action
 * queue with TreeAnimAction and ShakeMegaAction steps, and each step plays one animation on
 * grandpa and, for the low indices, one on the tree spine "tree_spn". A second spine, loaded on
 * entry into treeActor, is shown only for season-specific effects and follows grandpa during each
 * step. A "rain" listener is registered at the end of queueTreeActions and removed in onExit, and
 * a rain event swaps the remaining queue for a run home. buildTimeline sets fading, which makes
 * updateFade dissolve the overlay.
 */
package app.scene

import actions.AnimationEventState
import actions.EndActionState
import actions.GaitAction
import actions.MoveAction
import actions.StopWalkAction
import character.ActorBase
import color.ColorTransform
import events.EventHub as EventDispatcher
import geom.Vector2
import geom.Vector3
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.SpineActor
import kotlin.math.exp

/**
 * Acts as a grandpa scene state and as the listener that receives the "rain" events dispatched
 * after the tree steps are queued.
 */
class GrandpaAppleTree : GrandpaState("grandpa_apple_tree"), EventDispatcher.Listener {
    companion object
	/**
	 * Grandpa's animations, indexed by the number given to TreeAnimAction after the seasonal remap
	 * in pickWinterAnimIndex.
	 */
	private val eventAnimNames = arrayOf(
		"mini_scene/kick_the_apple_tree", "apple/shake_apple_tree", "apple/shake_apple_tree_mega", "apple/juggle apples", "mini_scene/look_in_the_sky", "mini_scene/kick_the_winter_tree", "mini_scene/shake_winter_tree_mega", "apple/collection", "apple/eat"
	)
	/**
	 * Tree spine animations, indexed through pickAnimIndex; index 8, "idle", is the loop the tree
	 * goes back to once a step finishes.
	 */
	private val animNames = arrayOf(
		"kick_apple_tree", "shake_apple_tree", "shake_apple_tree_mega", "shake_apple_tree_mega2", "kick_autumn_tree", "shake_autumn_tree_mega", "kick_winter_tree", "shake_winter_tree_mega", "idle"
	)
	/**
	 * Overlay animations, indexed through pickSeasonIndex; onEnter starts the overlay on entry 2.
	 */
	private val winterAnimNames = arrayOf("kick_winter_tree", "shake_autumn_tree_mega", "shake_winter_tree_mega")
	private val summerSeasons = listOf("summer")
	/**
	 * Set by buildTimeline; until then updateFade leaves the overlay's alpha unchanged.
	 */
	private var fading = false
	/**
	 * Stays null until onEnter loads it, so every use goes through safe calls.
	 */
	private var treeActor: SpineActor? = null

	private fun getAppleTreeSpine(): SpineObject {
		return getTreeActor().spineObject
	}

    private fun getTreeActor(): SpineActor {
		// The cast throws if the container has no child named "tree_spn" or if that child is not a
		// SpineActor.
		return container().getChildByName("tree_spn") as SpineActor
    }

    override fun buildTimeline() {
        fading = true
        // He walks to the door before the stop, joy and finish steps.
        addAction(MoveAction(ActorBase.HOME_POINT))
        addAction(StopWalkAction())
        addAction(createJoyAction())
        addAction(EndActionState())
    }

    override fun onEnter() {
        super.onEnter()
        resetTree()
        // resetTree runs before the overlay is loaded.
        treeActor = loadSpineActor("tree_add", winterAnimNames[2], 1.0f)
    }

    fun onRainEvent(e: EventDispatcher.Event) {
        if (e.name == "rain") {
            // Does nothing while the current script is the home-in behavior or the end step, so rain
            // cannot restart an exit already under way.
            if (listOf(Grandpa.HomeInBehavior::class, EndActionState::class).contains(scriptRunner().currentScript)) {
                return
            }
            // The queued steps are dropped; then come a stop, the walk to the door, the run gait, a
            // stop, joy and finish.
            scriptRunner().runScript()
            addAction(StopWalkAction())
            addAction(MoveAction(ActorBase.HOME_POINT))
            addAction(GaitAction("run"))
            addAction(StopWalkAction())
            addAction(createJoyAction())
            addAction(EndActionState())
        }
    }

	override fun getWalkAnimOverride(walkAnim: String, atStart: Boolean): String? {
		return when {
			// For any of grandpa's event animations, the start override is "rotation/0" and the
			// other case gives null, so the base class decides only for the remaining walk
			// animations.
			eventAnimNames.contains(walkAnim) -> {
				if (atStart) {
					"rotation/0"
				} else {
					null
				}
			}
			else -> {
				return super.getWalkAnimOverride(walkAnim, atStart)
			}
		}
	}

	override fun getTransitionDuration(cur: String, next: String): Float {
		return when (next) {
			// Switching into the juggle (index 3) or eat (index 8) animation is instant, with no
			// blend.
			eventAnimNames[3], eventAnimNames[8] -> 0f
			else -> {
				return super.getTransitionDuration(cur, next)
			}
		}
	}

    override fun onExit() {
        super.onExit()
        // The "tree_shake" trigger, listener removal and overlay hiding come after the base exit,
        // and the overlay is only made invisible, not released.
        eventBus().trigger("tree_shake")
        dispatcher().removeListener(this)
		treeActor?.spineObject?.isVisible = false
    }

    override fun onEvent(event: Any) {
        // The cast throws if anything other than an EventDispatcher.Event is delivered.
        onRainEvent(event as EventDispatcher.Event)
    }

    // Sound helpers react only to the "snd" event of the animation.
    private fun playTreeShakeSound(grandpa: GrandpaAppleTree, state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String): Unit {
		return when {
			type == 5 && eventName == "snd" -> {
				val sound = grandpa.soundContext().load("treeshake.ogg")
				grandpa.soundContext().play(sound)
				Unit
			}
			else -> Unit
		}
	}

    /**
     * Plays event animation animIndex on grandpa and, for indices below 3, the matching tree and
     * overlay animations; the step ends when both spines have finished track 0.
     */
    inner class TreeAnimAction constructor(private val animIndex: Int) : AnimationEventState() {
        private val name = "action(${animIndex})"

        private fun isShakeFinished(): Boolean {
            val trackEntry = trackState().entries[0]
            val trackEntry2 = getAppleTreeSpine().state.getCurrent(0)
            // A missing track entry counts as finished, and as a side effect the tree is set back
            // to looping idle without adding to the history.
            if ((trackEntry == null || trackEntry.isComplete) && (trackEntry2 == null || trackEntry2.isComplete)) {
				getAppleTreeSpine().setAnimation(0, animNames[8], loop = true, recordInHistory = false)
				return true
			}
            return false
        }

        override fun getName(): String {
			return name
		}

        override fun start() {
            val velocity = motion().velocity
            val zero = Vector2(0f)
            // Only the x and z velocity are cleared, from the two components of a zero Vector2,
            // and the y component is kept.
            velocity.array[0] = zero.array[0]
            velocity.array[2] = zero.array[1]
            val animName = eventAnimNames[pickWinterAnimIndex(animIndex)]
            val trackEntry = spineActor().setAnimation(0, animName, false)
            // The sound follows the remapped index: 0 and 5 play the kick, 1 the tree shake and 2
            // the second shake, and other indices, such as the winter mega shake 6, get no
            // listener.
            when (pickWinterAnimIndex(animIndex)) {
                0, 5 -> trackEntry?.setListener { state, type, trackEntry, event -> playKickSound(this@GrandpaAppleTree, state, type, trackEntry, event) }
                2 -> trackEntry?.setListener { state, type, trackEntry, event -> playTreeShakeSound2(this@GrandpaAppleTree, state, type, trackEntry, event) }
                1 -> trackEntry?.setListener { state, type, trackEntry, event -> playTreeShakeSound(this@GrandpaAppleTree, state, type, trackEntry, event) }
            }
            if (animIndex < 3) {
				// Example: index 0 in autumn maps to animNames[4] "kick_autumn_tree", and index 1
				// stays "shake_apple_tree" in every season.
				pickAnimIndex(animIndex).let {
					getAppleTreeSpine().setAnimation(0, animNames[it], false, false).setListener {
							state, type, trackEntry, event -> playKickSound2(this@GrandpaAppleTree, state, type, trackEntry, event)
					}
				}
				val seasonAnimIndex: Int = pickSeasonIndex(animIndex)
                // A negative index means the season has no overlay effect, so the overlay stays in
                // whatever state it was in.
                if (seasonAnimIndex >= 0) {
					treeActor?.apply { isVisible = true }
					// The overlay takes grandpa's scale so that it lines up with him.
					treeActor?.scale = actor.scale
                    getTreeSpineOrNull()?.setAnimation(0, winterAnimNames[seasonAnimIndex], false, false)
                }
            }
        }


        override fun update(dt: Float) {
			// Ease the actor towards point 8 and damp its velocity.
			val target = locations().getPoint(8).position
			// The factor does not depend on frame rate: with dt = 0.5, f = e^-1 ≈ 0.37, so grandpa
			// covers about 63% of the remaining distance on that update.
			val f = exp(-dt * 2f)
			actor.worldX = target.array[0] + (actor.worldX - target.array[0]) * f
			// The target depth is one unit in front of point 8's y.
			actor.worldZ = target.array[1] - 1.0f + (actor.worldZ - (target.array[1] - 1.0f)) * f
			val velocity = motion().velocity
			// Unlike the position, the 0.7 velocity damping is applied per call, regardless of dt.
			motion().velocity =  Vector3(velocity.array[0] * 0.7f, velocity.array[1] * 0.7f, velocity.array[2] * 0.7f)
			waitUntil(dt) { isShakeFinished() }
			// The overlay follows grandpa's position and sits one unit behind him on z.
			treeActor?.worldX = actor.worldX
			treeActor?.worldY = actor.worldY
			treeActor?.worldZ = actor.worldZ - 1.0f
		}
    }

	/**
	 * Maps an action index to the tree spine animation: 0 becomes a winter or autumn kick, and 2
	 * or 3 becomes a winter or autumn mega shake; any other case keeps the index.
	 */
	private fun pickAnimIndex(i: Int): Int {
		return when {
			i == 0 -> when (landscape().model().seasonInfo().name()) {
				"winter" -> 6
				"autumn" -> 4
				else -> i
			}
			2 <= i && i < 4 -> when (landscape().model().seasonInfo().name()) {
				"winter" -> 7
				"autumn" -> 5
				else -> i
			}
			else -> i
		}
	}
	/**
	 * Gives the overlay index, or -1 when there is none: a kick or shake in winter uses 0, and a
	 * mega shake uses 2 in winter and 1 in autumn.
	 */
	private fun pickSeasonIndex(i: Int): Int {
		return when {
			i == 0 -> when (landscape().model().seasonInfo().name()) {
				"winter" -> 0
				else -> -1
			}
			i == 1 -> when (landscape().model().seasonInfo().name()) {
				"winter" -> 0
				else -> -1
			}
			2 <= i && i < 4 -> when (landscape().model().seasonInfo().name()) {
				"winter" -> 2
				"autumn" -> 1
				else -> -1
			}
			else -> -1
		}
	}
	/**
	 * In winter only, kick 0 becomes 5 and mega shake 2 becomes 6, the winter versions of
	 * grandpa's animations.
	 */
	private fun pickWinterAnimIndex(i: Int): Int {
		return when {
			i == 0 -> when (landscape().model().seasonInfo().name()) {
				"winter" -> 5
				else -> i
			}
			i == 2 -> when (landscape().model().seasonInfo().name()) {
				"winter" -> 6
				else -> i
			}
			else -> i
		}
	}

    override fun queueTreeActions() {
        // With flag 1 set, grandpa is placed at point 8, offset by -1 on the second axis, and
        // first looks at the sky instead of walking there.
        if (hasFlag(1)) {
            setDirection(1)
            placeAt(8, Vector2(0f, -1f))
            addAction(TreeAnimAction(4))
        } else {
            placeAtStart()
            if (grandpa().isRunning && !joyState().isPlaying) {
                addAction(GrandpaState.JoyAction())
            }
            addAction(MoveAction(8))
        }
        // The range includes its upper bound, so the loop runs one more time than the drawn value,
        // and each kick may be followed by a look at the sky.
        for (i in 0..rng().nextInt(1, 3)) {
            addAction(TreeAnimAction(0))
            if (rng().nextBoolean()) {
                addAction(TreeAnimAction(4))
            }
        }
        // Winter and the "spring"/"naked" seasons apply the same color transform to both apple
        // slots, and only winter adds shakes, ending with a mega shake.
        if (landscape().model().seasonInfo().name() == "winter") {
			getAppleTreeSpine().setSlotColorTransform("apple_1", ColorTransform.create(0f))
            getAppleTreeSpine().setSlotColorTransform("apple_2", ColorTransform.create(0f))
            for (i in 0..rng().nextInt(1, 3)) {
                addAction(TreeAnimAction(1))
            }
            addAction(TreeAnimAction(2))
        } else if (listOf("spring", "naked").contains(landscape().model().seasonInfo().name())) {
            getAppleTreeSpine().setSlotColorTransform("apple_1", ColorTransform.create(0f))
            getAppleTreeSpine().setSlotColorTransform("apple_2", ColorTransform.create(0f))
        } else {
            // Every other season, autumn included, queues several random shake steps, each chosen
            // from three options.
            for (i in 0..rng().nextInt(3, 6)) {
                when (rng().nextInt(3)) {
                    0 -> {
                        // Outside summer the first choice falls back to the shake.
                        if (summerSeasons.contains(landscape().model().seasonInfo().name())) {
                            addAction(TreeAnimAction(1))
                        } else {
                            addAction(TreeAnimAction(2))
                        }
                    }
                    1 -> {
                        addAction(TreeAnimAction(2))
                    }
                    2 -> {
                        addAction(ShakeMegaAction())
                    }
                }
            }
            // Only summer ends with the apple collection, followed by either juggling or eating.
            if (summerSeasons.contains(landscape().model().seasonInfo().name())) {
                    addAction(TreeAnimAction(7))
                    if (rng().nextBoolean()) {
                        addAction(TreeAnimAction(3))
                    } else {
                        addAction(TreeAnimAction(8))
                    }
            }
        }
        // The event goes out only after every tree step is queued, and the rain listener is added
        // last, after the base queue.
        dispatcher().dispatch(EventDispatcher.Event("tree_shake", this, appleTree = true))
        super.queueTreeActions()
        dispatcher().addListener("rain", this)
    }

    override fun updateFade(dt: Long) {
        super.updateFade(dt)
        val fdt = dt / 1000f
        val actor = getTreeSpineOrNull()
        if (fading && actor != null) {
            // dt is in milliseconds, so alpha falls by 1/12 per second; a fully opaque overlay is
            // gone in 12 seconds, and the value is not clamped at zero.
            actor.alpha = actor.alpha - fdt / 12f
        }
    }

    private fun getTreeSpineOrNull(): SpineObject? {
        return treeActor?.spineObject
    }

    /**
     * Mega shake step: grandpa's mega shake, with the autumn, winter or summer "mega2" tree
     * animation and overlay index 1 or 2.
     */
    inner class ShakeMegaAction : AnimationEventState() {
        private val name = "shakeMega2"

        private fun isShakeMegaFinished(): Boolean {
            val trackEntry = trackState().entries[0]
            val trackEntry2 = getAppleTreeSpine().state.getCurrent(0)
            if ((trackEntry == null || trackEntry.isComplete) && (trackEntry2 == null || trackEntry2.isComplete)) {
                getAppleTreeSpine().setAnimation(0, animNames[8], loop = true, recordInHistory = false)
				return true
			}
            return false
        }

		override fun getName(): String {
			return name
		}

        override fun start() {
            val velocity = motion().velocity
            val zero = Vector2(0f)
            velocity.array[0] = zero.array[0]
            velocity.array[2] = zero.array[1]
            // In winter this plays index 6 and otherwise index 2, and in both cases it is bound to
            // the second tree-shake sound.
            val trackEntry = spineActor().setAnimation(0, eventAnimNames[pickWinterAnimIndex(2)], false)
            if (trackEntry != null) {
                trackEntry.setListener { state, type, trackEntry, event -> playTreeShakeSound2(this@GrandpaAppleTree, state, type, trackEntry, event) }
            }
            val season = landscape().model().seasonInfo().name()
            val animIndex = when {
                season == "autumn" -> 5
                season == "winter" -> 7
				else -> 3
            }
            // Example: in winter the tree plays animNames[7] "shake_winter_tree_mega", and in
            // spring it falls back to 3, "shake_apple_tree_mega2".
            getAppleTreeSpine().setAnimation(0, animNames[animIndex], false, false).setListener {
                    state, type, trackEntry, event -> playKickSound2(this@GrandpaAppleTree, state, type, trackEntry, event)
            }
            val seasonAnimIndex: Int = pickSeasonIndex(2)
            if (seasonAnimIndex >= 0) {
                treeActor?.apply { isVisible = true }
                treeActor?.scale = actor.scale
                getTreeSpineOrNull()?.setAnimation(0, winterAnimNames[seasonAnimIndex], false, false)
            }
        }

        override fun update(dt: Float) {
			// Ease the actor towards point 8 and damp its velocity.
			val target = locations().getPoint(8).position
			val f = exp(-dt * 2f)
			actor.worldX = target.array[0] + (actor.worldX - target.array[0]) * f
			// The target depth is one unit in front of point 8's y, the same as in TreeAnimAction.
			actor.worldZ = target.array[1] - 1.0f + (actor.worldZ - (target.array[1] - 1.0f)) * f
			val velocity = motion().velocity
			motion().velocity = Vector3(velocity.array[0] * 0.7f, velocity.array[1] * 0.7f, velocity.array[2] * 0.7f)
			waitUntil(dt) { isShakeMegaFinished() }
			treeActor?.worldX = actor.worldX
			treeActor?.worldY = actor.worldY
			treeActor?.worldZ = actor.worldZ - 1.0f
		}
    }

    /**
     * Bound to kick steps 0 and 5; the clip is loaded again on each matching event before it
     * plays.
     */
    private fun playKickSound(grandpa: GrandpaAppleTree, state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String): Unit {
		return when {
			type == 5 && eventName == "snd" -> {
				val sound = grandpa.soundContext().load("kick.ogg")
				grandpa.soundContext().play(sound)
				Unit
			}
			else -> Unit
		}
	}

    /**
     * Bound to the mega shake on grandpa in both TreeAnimAction index 2 and ShakeMegaAction.
     */
    private fun playTreeShakeSound2(grandpa: GrandpaAppleTree, state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String): Unit {
		return when {
			type == 5 && eventName == "snd" -> {
				val sound = grandpa.soundContext().load("treeshake2.ogg")
				grandpa.soundContext().play(sound)
				Unit
			}
			else -> Unit
		}
	}

    /**
     * Bound to every tree spine animation that these steps start, whether a kick or a shake.
     */
    private fun playKickSound2(grandpa: GrandpaAppleTree, state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String): Unit {
		return when {
			type == 5 && eventName == "snd" -> {
				val sound = grandpa.soundContext().load("kick2.ogg")
				grandpa.soundContext().play(sound)
				Unit
			}
			else -> Unit
		}
	}

}
