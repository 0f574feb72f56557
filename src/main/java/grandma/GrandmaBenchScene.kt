package grandma

import actions.AnimationAction
import actions.EndActionState
import actions.MoveAction
import actions.StopWalkAction
import character.ActorBase
import app.scene.GrandpaBenchScene
import events.EventHub
import game.scene.grandpa.ActorPair
import game.scene.grandpa.BenchSleep
import game.scene.grandpa.SleepOnBench
import geom.Vector2
import partner.DogScript
import person.PersonActor
import village.PersonRole
import kotlin.random.Random

/**
 * Grandma comes out, sits on the bench beside grandpa's seat and idles. She answers a request with
 * 1 while seated and not in a pair scene. She asks grandpa (her requests address him), and on his
 * 1 from the bench she starts one of the two sleep scenes. After 3 minutes she gets up and goes in.
 */
class GrandmaBenchScene : DogScript("grandma_bench"), EventHub.Listener, PersonActor {
    private var seated = false
    private var leaving = false
    private var askedAt = 0f

    override fun getRole(): PersonRole = PersonRole.GRANDPA

    override fun onStart() {
        placeAtStart()
        val seat = pointPosition(BENCH).add(Vector2(villageLife.bench.getOffset(actor), 65f))
        add(MoveAction(seat))
        add(StopWalkAction())
        add(Anim("bench/idle"))
        addCallback { sitDown() }
    }

    private fun sitDown() {
        seated = true
        getEvents().subscribe("interaction_request", this)
        getEvents().subscribe("interaction_response", this)
        getEvents().post(EventHub.Event("grandma_bench", this, sticky = true))
        ask()
    }

    /** Asks grandpa to join her, while she is in no pair scene. */
    private fun ask() {
        askedAt = elapsedTime()
        if (getPartners().isEmpty()) getEvents().post(EventHub.Event("interaction_request", this))
    }

    override fun buildTimeline() {
        if (leaving || elapsedTime() > STAY_SECONDS) {
            leaving = true
            seated = false
            add(MoveAction(ActorBase.HOME_POINT))
            add(StopWalkAction())
            add(createDefaultAction())
            add(EndActionState())
            return
        }
        if (seated && elapsedTime() - askedAt > ASK_SECONDS) ask()
        add(Anim("bench/idle"))
    }

    override fun onEvent(event: EventHub.Event) {
        val sender = event.sender ?: return
        if (sender === this) return
        when (event.type) {
            "interaction_request" -> {
                val free = seated && getPartners().isEmpty()
                getEvents().post(EventHub.Event("interaction_response", this, if (free) 1 else 0))
            }
            "interaction_response" -> if (event.value == 1 && sender is GrandpaBenchScene && getPartners().isEmpty()) {
                if (Random.nextBoolean()) {
                    SleepOnBench(sender, this, ActorPair.StartMode.BOTH).start()
                } else {
                    BenchSleep(sender, this, ActorPair.StartMode.BOTH).start()
                }
            }
        }
    }

    override fun onDispose() {
        getEvents().unsubscribe(this)
        getEvents().cancel("grandma_bench")
    }

    inner class Anim(name: String) : AnimationAction(name)

    companion object {
        /** Her sleep on the bench: start, two idles, finish. */
        val sleepAnims = arrayOf("bench/sleep_start", "bench/sleep_idle", "bench/sleep_idle", "bench/sleep_finish")
        private const val BENCH = 34
        private const val STAY_SECONDS = 180f
        private const val ASK_SECONDS = 5f
    }
}
