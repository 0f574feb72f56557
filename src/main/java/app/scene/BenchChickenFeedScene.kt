/*
 * Runs grandpa's bench scene: onStart queues the walk to a point by the bench, sitting and a first
 * chicken feeding, then subscribes to rain. Each buildTimeline call adds one weighted idle or,
 * after rain or 120 seconds of elapsed time, the get-up, walk home and finish. The inner actions
 * drive animation track 0 and share canFeed, so each feeding animation feeds once.
 */
package app.scene

import actions.FinishAction
import actions.MoveAction
import actions.SceneState
import actions.GaitAction
import actions.StopWalkAction
import anim.AnimationRequest
import character.ActorBase
import events.EventHub
import geom.Vector2
import picker.WeightedPicker

class BenchChickenFeedScene : GrandpaState("grandpa_bench_chicken_feed"), EventHub.Listener {
    companion object {
        /**
         * A fraction of the track's duration, not seconds: with a 4 s feeding animation the
         * chickens are fed once track time passes 2 s.
         */
        private const val FEED_TRIGGER_TIME = 0.5f
    }
    /**
     * Set by the rain event and checked on every buildTimeline call, so the next build queues the
     * way home.
     */
    private var rained = false
    /**
     * Shared by all PlayAnimAction instances; each begin sets it true and the first frame past the
     * trigger point clears it.
     */
    private var canFeed = true

    private val benchAnims = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_feed_chicken"
    )

    override fun buildTimeline() {
        // The early return keeps the closing sequence (get up, walk to the door, stop, default
        // action, finish) from also getting an idle animation.
        if (rained || getElapsedTime() > 120f) {
            addAction(GetUpAction())
            addAction(MoveAction(ActorBase.HOME_POINT))
            addAction(StopWalkAction())
            addAction(createDefaultAction())
            addAction(FinishAction())
            return
        }

        val idleAnim = idleSequence.pick()
        addAction(PlayAnimAction(idleAnim))
    }

    /**
     * The feeding idle carries weight 2 against 1 for each of the other two idles.
     */
    private val idleSequence = WeightedPicker(
        arrayOf(
            1f to "bench/bench_idle_1",
            1f to "bench/bench_idle_2",
            2f to "bench/bench_idle_feed_chicken"
        )
    )

    /**
     * Only the sit animation is remapped: facing forward it resolves to rotation/0, otherwise to
     * null; every other name goes to the base class.
     */
    override fun resolveWalkAnim(walkAnim: String, isForward: Boolean) =
        when (walkAnim) {
            "bench/bench_sit" -> when (isForward) {
                true -> "rotation/0"
                else -> null
            }
            else -> super.resolveWalkAnim(walkAnim, isForward)
        }

    override fun getTransitionTime(cur: String, next: String): Float {
        // A repeated sit animation blends in 0.1 s; all other pairs use the base timing.
        if (cur == next && cur == "bench/bench_sit") {
            return 0.1f
        }
        return super.getTransitionTime(cur, next)
    }

    override fun onStart() {
        grandpa.setMovingEnabled(false)
        getObstacles().add(getView().getBench())
        addDefaults()
        if (getSettings().isEnabled() && !getCharacter().isCarrying()) {
            addAction(StartAction())
        }
        val global = getView().getBench().getOffset(getActor())
        // Target offset: x is the bench's offset for this actor, and the second component is fixed
        // at 65.
        val point = Vector2(global, 65f)

        val moveAction = MoveAction(34, MoveAction.Type.MOVE_OFFSET)
        moveAction.setOffset(point)
        addAction(moveAction)

        addAction(SitAction())
        addAction(PlayAnimAction("bench/bench_idle_feed_chicken"))

        super.onStart()

        getEventHub().subscribe("rain", this)
    }

    override fun onDispose() {
        super.onDispose()
        getEventHub().unsubscribe(this)
    }

    override fun onEvent(event: EventHub.Event) {
        if (event.getType() == "rain") {
            // Only rain events are handled; the run gait is queued at once, and rained makes the
            // next buildTimeline queue the way home.
            rained = true
            addAction(GaitAction("run"))
        }
    }
    inner class SitAction : SceneState() {
        override fun getName() = "sit"

        override fun update(dt: Float) {
            advanceTrack(0, dt)
            advanceTime(dt)
        }

        override fun begin() {
            getAnimator().playAnim(0, benchAnims[0], false)
        }
    }
    inner class GetUpAction : SceneState() {
        override fun getName() = "getup"

        override fun update(dt: Float) {
            advanceTrack(0, dt)
            advanceTime(dt)
        }

        override fun begin() {
            getAnimator().play(0, AnimationRequest(benchAnims[0], false, false, true))
        }
    }

    inner class PlayAnimAction(private val animName: String) : SceneState() {
        override fun getName() = "action($animName)"

        override fun update(dt: Float) {
            val trackEntry = getArmature().getTrackEntries()[0]
            // The chickens are fed once, past the middle of the feeding animation.
            if (animName == "bench/bench_idle_feed_chicken" && canFeed) {
                // The ratio is read before advanceTrack, so it uses the previous frame's time; a
                // track entry at 2.2 s of 4 s gives 0.55 and triggers the feed.
                if (trackEntry != null && trackEntry.getTrackTime() / trackEntry.getTrackDuration() > FEED_TRIGGER_TIME) {
                    getView().getChickens().feedAt(34)
                    canFeed = false
                }
            }

            advanceTrack(0, dt)
            advanceTime(dt)
        }

        override fun begin() {
            canFeed = true
            getAnimator().playAnim(0, animName, false)
        }
    }
}
