/*
 * Runs grandpa's coffee scene on the bench, with a cup shown as a character attachment and a
 * separate cup Spine actor whose walking layer follows his speed. onStart either places him at the
 * bench offset at once (flag 1) or queues the walk there. It then sits him, plays the sniff
 * animation, subscribes to rain and posts a sticky grandpa_coffee event that onDispose cancels.
 * Each buildTimeline call adds one random idle or, after rain or 180 seconds, the leaving
 * sequence.
 */
package app.scene

import actions.FinishAction
import actions.MoveAction
import actions.SceneState
import actions.GaitAction
import actions.StopWalkAction
import anim.AnimationRequest
import character.ActorBase
import spine.SpineActor
import events.EventHub
import geom.Vector2
import rs.lib.mp.spine.SpineObject
import kotlin.math.max
import kotlin.math.min

class CoffeeScene : GrandpaState("grandpa_coffee"), EventHub.Listener {
    private var rained = false
    private var cupObject: SpineActor? = null
    /**
     * Tracks the attachment state so setCupVisible attaches or detaches only on a change.
     */
    private var cupVisible = false

    private val benchAnims = arrayOf(
        "bench/bench_sit",
        "coffee/idle",
        "coffee/idle2",
        "coffee/idle_sniff"
    )

    private fun setCupVisible(value: Boolean) {
        if (value == cupVisible) {
            return
        }

        cupVisible = value
        if (cupVisible) {
            getCharacter().attach(1, 0, "cup_of_coffee", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f)
        } else {
            getCharacter().detach("cup_of_coffee")
        }
    }

    override fun buildTimeline() {
        if (rained || getElapsedTime() > 180f) {
            addAction(GetUpAction())
            addAction(MoveAction(ActorBase.HOME_POINT))
            addAction(StopWalkAction())
            addAction(createDefaultAction())
            addAction(FinishAction())
            return
        }
        // The random index starts at 1, so the sit animation at index 0 is not chosen as an idle.
        val animName = benchAnims[getRandom().nextInt(1, benchAnims.size)]
        addAction(PlayAnimAction(animName))
    }

    override fun onLoad() {
        super.onLoad()

        cupObject = loadSpineActor("cup_of_coffee", "idle", 1f) { setupCup(it) }
    }

    private fun setupCup(it: SpineActor) {
        // Track 1 loops the walking cup animation at alpha 0, so only the idle on track 0 shows
        // until onUpdate raises it.
        getCupSpine()?.setDefaultMix(0.5f)
        getCupSpine()?.setAnimation(0, "idle", true)
        getCupSpine()?.setAnimation(1, "idle_walk", true)?.setAlpha(0f)
    }

    private fun getCupSpine(): SpineObject? {
        return cupObject?.getSpineObject()
    }


    override fun onStart() {
        grandpa.setMovingEnabled(false)
        getObstacles().add(getView().getBench())
        getArmature().setWalkSpeedFactor(0.65f)
        setDirection(1)
        val global = getView().getBench().getOffset(getActor())
        val point = Vector2(global, 65f)

        // With flag 1 he is put at the bench point directly, skipping the defaults, StartAction
        // and the walk.
        if (hasFlag(1)) {
            placeAt(34, point)
        } else {
            addDefaults()
            if (getSettings().isEnabled() && !getCharacter().isCarrying()) {
                addAction(StartAction())
            }
            val moveAction = MoveAction(34, MoveAction.Type.MOVE_OFFSET)
            moveAction.setOffset(point)
            addAction(moveAction)
        }
        addAction(SitAction())
        addAction(PlayAnimAction("coffee/idle_sniff"))

        // Shown here, but the PlayAnimAction queued above hides it again when it begins.
        setCupVisible(true)

        getEventHub().subscribe("rain", this)

        // Posted as sticky; onDispose cancels it by the same type.
        getEventHub().post(EventHub.Event("grandpa_coffee", this, sticky = true))
    }

    override fun onDispose() {
        // Cleanup runs before the base dispose: cup actor, attachment, rain subscription and the
        // sticky event.
        cupObject?.dispose()
        getCharacter().detach("cup_of_coffee")

        getEventHub().unsubscribe(this)

        getEventHub().cancel("grandpa_coffee")

        super.onDispose()
    }

    override fun onEvent(event: EventHub.Event) {
        if (event.getType() == "rain") {
            rained = true
            // Queued idles are dropped so he stops sitting and runs; rained then makes the next
            // buildTimeline queue the way home.
            getActionQueue().removeMatching { it is PlayAnimAction }
            addAction(GaitAction("run"))
        }
    }

    override fun onUpdate(millis: Long) {
        super.onUpdate(millis)

        val cupMixTrack = getCupSpine()?.getState()?.getCurrent(1)

        // The walking cup animation fades in with the movement speed.
        if (cupMixTrack != null) {
            // Speed is divided by 1.5 and clamped to 0..1: a speed of 0.75 gives alpha 0.5, and 3
            // gives 1.
            cupMixTrack.alpha = min(max(grandpa.getMotion().getSpeed() / 1.5f, 0f), 1f)
        }
    }

    override fun resolveWalkAnim(walkAnim: String, isForward: Boolean) =
        when (walkAnim) {
            "bench/bench_sit" -> when (isForward) {
                true -> "rotation/0"
                else -> null
            }
            else -> super.resolveWalkAnim(walkAnim, isForward)
        }

    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == next && cur == "bench/bench_sit") {
            return 0.1f
        }
        // Switching to the sit or sniff animation cuts instantly; for example, coffee/idle to
        // bench/bench_sit returns 0. The sit-to-sit case above is checked first and keeps 0.1 s.
        if (listOf(*arrayOf(benchAnims[0], benchAnims[3])).contains(next)) {
            return 0f
        }

        return super.getTransitionTime(cur, next)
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
            // The cup attachment is restored while he gets up and walks home.
            setCupVisible(true)
            getAnimator().play(0, AnimationRequest(benchAnims[0], false, false, true))
        }
    }

    inner class PlayAnimAction(private val animName: String) : SceneState() {
        override fun getName() = "action($animName)"

        override fun update(dt: Float) {
            advanceTrack(0, dt)
            advanceTime(dt)
        }

        override fun begin() {
            // The coffee animations play without the attached cup.
            setCupVisible(false)
            getAnimator().playAnim(0, animName, false)
        }
    }
}
