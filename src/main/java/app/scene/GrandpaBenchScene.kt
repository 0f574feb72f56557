/*
 * Runs grandpa's stay on the village bench as a queue of animation actions, in the mode chosen by
 * mode (0 sitting, 1 guitar, 2 balalayka, 3 book). onStart brings him to the bench, queues
 * SitAction and the mode's start animation, subscribes to world events and posts a sticky
 * grandpa_bench event. createTasks then refills the queue with rest loops until the stay time
 * passes or rain sets wantsToLeave, and after that it queues the finish, get-up and walk-home
 * steps. handleEvent wakes a sleeping grandpa and answers interaction requests, while the inner
 * actions play track 0 and drive the looping music that onPause stops.
 */
package app.scene

import actions.AnimationAction
import actions.AnimationEventState
import actions.EndActionState
import actions.GaitAction
import actions.MoveAction
import actions.StopWalkAction
import character.ActorBase
import character.InteractionController
import events.EventHub as EventDispatcher
import geom.Vector2
import kotlin.random.Random
import person.PersonActor
import rs.lib.mp.gl.actor.Actor
import sound.SoundHandle
import anim.AnimationRequest
import naming.SpineAnimationNames
import village.GrandpaScript
import village.PersonRole

/**
 * A mode outside 0 to 3 matches no branch of the when blocks, so no start, rest or finish
 * animation is queued for it.
 */
class GrandpaBenchScene(private val mode: Int /* 0 - default, 1 - guitar, 2 - balalayka, 3 - book */) : GrandpaBaseScene("grandpa_bench"), EventDispatcher.Listener {
    companion object {
        /**
         * Wake-up reactions, spread into blockedBaseAnimations as well.
         */
        val sleepReactionAnimations = arrayOf(
            "bench/bench_sleep_reaction",
            "bench/bench_sleep_reaction2",
            "bench/bench_sleep_reaction3",
            "bench/bench_sleep_reaction4"
        )

        /**
         * Indices 0 to 2 are read below, in restingAnimations and the wake-up sequence, so the
         * generated list must hold at least three names.
         */
        private val idleAnimations = SpineAnimationNames.names("bench/idle_", 3, 1)

        /**
         * Names whose PlayActionTask counts as a rest action; rain removes such queued tasks so
         * the leave sequence is not held up behind them.
         */
        private val restingAnimations = arrayOf(
            "bench/bench_sit",
            idleAnimations[0],
            idleAnimations[1],
            idleAnimations[2],
            "bench/bench_idle_apple",
            "bench/bench_idle_feed_chicken",
            "bench/bench_sleep",
            "balalayika/balalayka",
            "guitar/guitar",
            "guitar/guitar2",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise"
        )

        /**
         * For these names isBlockedAnimation answers false without asking the base class.
         */
        private val blockedBaseAnimations = arrayOf(
            "bench/bench_sleep_start",
            "bench/bench_sleep_finish",
            "bench/bench_sleep",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise",
            "reading/reaction_thought",
            *sleepReactionAnimations
        )

        /**
         * Matches only PlayActionTask entries whose name is in restingAnimations; instances of
         * other action classes never match.
         */
        private fun isRestAction(it: AnimationEventState) =
            it is PlayActionTask && it.actionName in restingAnimations
    }

    /**
     * Set by rain or by createTasks once the stay time passes, and never cleared here, so from
     * then on every createTasks queues the leave sequence and canSitDown stays false.
     */
    private var wantsToLeave = false
    /**
     * Looping music handle; assigned only while it is null, by the first guitar or balalayka loop
     * task, and updated every frame in onUpdate.
     */
    private var music: SoundHandle? = null
    /**
     * Starts true so BookFearAction.update cannot post book_fall before a fear action has started;
     * start resets it to false, and the first crossing of the trigger time sets it back.
     */
    private var bookFallen = true

    /**
     * True while the current action is the sleep-start task or any snore loop; && binds before ||,
     * so a SleepSnoreAction counts on its own.
     */
    private val isSleepStarting
        get() = actionQueue.current().let { action ->
            action is PlayActionTask && action.actionName == "bench/bench_sleep_start" || action is SleepSnoreAction
        }

    /**
     * Grandma gets a yes only in plain mode 0, before leaving, and while getFirstActionOrNull()
     * yields null.
     */
    private val canSitDown
        get() = mode == 0 && !wantsToLeave && getFirstActionOrNull() == null

    /**
     * Dispatches on the event name; the branches that need an actor use checkNotNull on
     * actorEvent(), so such an event without one throws IllegalStateException.
     */
    fun handleEvent(event: EventDispatcher.Event) {
        when (event.name()) {
            "appear" -> {
                checkNotNull(event.actorEvent()).let {
                    // Only the tractor draws his gaze on appear; other actors are ignored.
                    if (it.actor().name == "tractor") {
                        interactions().setLookTarget(InteractionController.Target.TARGET, it.actor())
                    }
                }
            }

            "disappear" -> {
                checkNotNull(event.actorEvent()).let {
                    // The look goes back to random only if the vanishing tractor is still the look
                    // target, so a newer target is kept.
                    if (it.actor().name == "tractor" && interactions().getLookTarget() == it.actor()) {
                        interactions().setLookTarget(InteractionController.Target.RANDOM)
                    }
                }
            }

            "interaction_request" -> {
                checkNotNull(event.actorEvent()).let {
                    // The tree is answered 1 only while treeSpine is set and sleep is starting or
                    // snoring, else 0; the reply goes out as interaction_response from this scene.
                    if (it.actor() == villageLife().tree) {
                        eventDispatcher().dispatch(EventDispatcher.Event("interaction_response", this, if (villageLife().tree.treeSpine && isSleepStarting) 1 else 0))
                    } else if (it.actor() == villageLife().grandma && it is PersonActor && it.getRole() == PersonRole.GRANDPA) {
                        // Grandma's request is answered with canSitDown as 1 or 0.
                        eventDispatcher().dispatch(EventDispatcher.Event("interaction_response", this, if (canSitDown) 1 else 0))
                    }
                }
            }

            "rain" -> {
                // Rain cuts the stay short: the flag makes createTasks queue the leave steps,
                // queued rest tasks are dropped so they do not play first, and the run gait makes
                // the walk home a run.
                wantsToLeave = true
                actionQueue.removeIf(::isRestAction)
                addAction(GaitAction("run"))
            }

            "beware_road", "dog_bark" -> handleActorInteraction(checkNotNull(event.actorEvent()?.actor()))
        }
    }

    /**
     * Wakes grandpa only if the first current animation name is sleep start or sleep, otherwise
     * does nothing; he looks at the source for 8000, then the sleep finish and three copies of the
     * first idle are queued.
     */
    private fun handleActorInteraction(target: Actor) {
        if (listOf("bench/bench_sleep_start", "bench/bench_sleep").contains(spineActor().getAnimationNames()[0])) {
            interactions().setLookTargetFor(InteractionController.Target.TARGET, target, 8000)
            // Clearing first drops the remaining snore loops and the sleep_finish that
            // playSleepSequence queued, so the finish plays only once.
            actionQueue.clear()
            addAction(PlayActionTask("bench/bench_sleep_finish"))
            addAction(PlayActionTask(idleAnimations[0]))
            addAction(PlayActionTask(idleAnimations[0]))
            addAction(PlayActionTask(idleAnimations[0]))
        }
    }

    /**
     * Refills the queue with either the leave sequence or one more batch of mode-specific rest
     * animations; the batch sizes and odds below set how long each batch lasts.
     */
    override fun createTasks() {
        val stayMinutesDefault = 3.0f

        val stayMinutes = when(mode) {
            // Balalayka mode stays a sixth as long: 3 / 6 = 0.5 minutes, so the limit below is 30
            // against 180 for the other modes.
            2 -> stayMinutesDefault / 6
            else -> stayMinutesDefault
        }

        // elapsedTime() is compared with minutes times 60, e.g. 3.0 * 60 = 180.
        if (elapsedTime() > (stayMinutes * 60)) {
            wantsToLeave = true
        }

        if (wantsToLeave) {
            when (mode) {
                0 -> addAction(PlayActionTask("bench/bench_sleep_finish"))
                1 -> addAction(PlayActionTask("guitar/guitar_finish"))
                2 -> addAction(PlayActionTask("balalayika/balalayka_finish"))
                3 -> addAction(PlayActionTask("reading/book_finish"))
            }
            // After the mode's finish animation he stands up, walks to HOME_POINT, stops walking,
            // runs grandmaAction and ends the scene, in that order.
            addAction(GetUpAction())
            addAction(MoveAction(ActorBase.HOME_POINT))
            addAction(StopWalkAction())
            addAction(grandmaAction)
            addAction(EndActionState())
        } else {
            when(mode) {
                0 -> {
                    // Mode 0 odds: 20% sleep sequence, else 80% a random idle and 20% the apple,
                    // i.e. 0.8 * 0.8 = 64% idle and 0.8 * 0.2 = 16% apple overall.
                    if (Random.nextFloat() < 0.2f) {
                        playSleepSequence()
                    } else {
                        val animation = if (Random.nextFloat() < 0.8f) {
                            idleAnimations.random()
                        } else {
                            "bench/bench_idle_apple"
                        }
                        addAction(PlayActionTask(animation))
                    }
                }

                1 -> {
                    // One guitar variant is picked per batch and repeated for the whole batch.
                    val animation = if (Random.nextFloat() < 0.5) {
                        "guitar/guitar"
                    } else {
                        "guitar/guitar2"
                    }
                    // The range 0..n is inclusive, so the loop runs n + 1 times: if nextInt(2, 5)
                    // returns 3, four tasks are queued.
                    for (i in 0..random().nextInt(2, 5)) {
                        addAction(
                            PlayActionTask(animation)
                        )
                    }
                }

                // Same inclusive count as the guitar loop.
                2 -> for (i in 0..random().nextInt(2, 5)) { addAction(PlayActionTask("balalayika/balalayka")) }

                3 -> {
                    // Each of the n + 1 rounds plays book_idle and a page turn, then maybe one
                    // extra step drawn from 16 cases.
                    for (i in 0..random().nextInt(7, 10)) {
                        addAction(PlayActionTask("reading/book_idle"))
                        addAction(BookLeafThroughAction())

                        // Out of 16 values: 0 gives fear (1/16), 1 or 2 surprise (2/16), 3 or 4 a
                        // second page-turn clip without its sound (2/16), and 5 to 15 add nothing.
                        when (random().nextInt(16)) {
                            0 -> {
                                addAction(BookFearAction())
                            }

                            1, 2 -> {
                                addAction(BookSurpriseAction())
                            }

                            3, 4 -> {
                                addAction(PlayActionTask("reading/leaf_through"))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A walk request naming grandma wakes a sleeping grandpa the same way a dog bark does; others
     * are ignored, and a request without an actor throws from checkNotNull.
     */
    override fun onWalkRequest(data: GrandpaScript.WalkRequest) {
        checkNotNull(data.actor()).takeIf { it.name == "grandma" }?.let { handleActorInteraction(it) }
    }

    /**
     * While sitting on the bench, the turn animation is "rotation/0" when turning, and none
     * otherwise.
     */
    override fun resolveWalkAnim(walkAnim: String, turn: Boolean) = if (walkAnim == "bench/bench_sit") if (turn) "rotation/0" else null else super.resolveWalkAnim(walkAnim, turn)

    /**
     * Listed names are never blocked; all others follow the base rule.
     */
    override fun isBlockedAnimation(baseAnim: String) = if (baseAnim in blockedBaseAnimations) false else super.isBlockedAnimation(baseAnim)

    override fun getTransitionTime(cur: String, next: String) = when {
        // Repeating the sit pose blends in 0.1, and the apple idle cuts in with no blend.
        cur == next && cur == "bench/bench_sit" -> 0.1f
        next == "bench/bench_idle_apple" -> 0.0f

        else -> super.getTransitionTime(cur, next)
    }

    /**
     * Music stops first, and both sticky events this scene posts are removed so listeners do not
     * keep a bench or music state after pause; unsubscribing ends handleEvent calls.
     */
    override fun onPause() {
        music?.stop()
        super.onPause()
        eventDispatcher().removeSticky("music_play")
        eventDispatcher().removeSticky("grandpa_bench")
        eventDispatcher().unsubscribe(this)
    }

    override fun onEvent(event: Any) {
        // Every subscribed event is cast to EventDispatcher.Event; any other type throws
        // ClassCastException.
        handleEvent(event as EventDispatcher.Event)
    }

    override fun onStart() {
        physics().setEnabled(false)
        neighbors().add(villageLife().tree)

        spineActor().setScale(0.65f)

        setDirection(1)

        // Seat target: the bench's offset for this actor as x and 65 as y.
        val target = Vector2(villageLife().bench.getOffset(ownActor()), 65f)
        // With flag 1 he is placed there directly; otherwise he stops, first stands up if sitting
        // and his look is not locked, then walks to the exact offset.
        if (hasFlag(1)) {
            placeAt(34, target)
        } else {
            stopMoving()
            if (grandpa().isSitting() && !interactions().isLookLocked()) {
                addAction(GrandpaState.StandUpAction())
            }
            addAction(
                MoveAction(34, MoveAction.Mode.MOVE_OFFSET_EXACT).apply {
                    setTarget(target)
                }
            )
        }

        // Grandpa sits from the start
        addAction(SitAction())

        // Mode 0 has no start clip; the guitar and balalayka starts also post the sticky
        // music_play event from PlayActionTask.start.
        when(mode) {
            1 -> addAction(PlayActionTask("guitar/guitar_start"))
            2 -> addAction(PlayActionTask("balalayika/balalayka_start"))
            3 -> addAction(PlayActionTask("reading/book_start"))
        }

        // Subscribes to every event name handleEvent handles.
        eventDispatcher().run {
            subscribe("rain", this@GrandpaBenchScene)
            subscribe("appear", this@GrandpaBenchScene)
            subscribe("disappear", this@GrandpaBenchScene)
            subscribe("dog_bark", this@GrandpaBenchScene)
            subscribe("beware_road", this@GrandpaBenchScene)
            subscribe("interaction_request", this@GrandpaBenchScene)
        }
        requestWalk(GrandpaScript.WalkRequest("grandma", radius = 100f))
        // Posted sticky here and removed again in onPause.
        eventDispatcher().dispatch(EventDispatcher.Event("grandpa_bench", this, sticky = true))
    }

    override fun onUpdate(time: Long) {
        super.onUpdate(time)

        // Keeps the music handle updated each frame while one exists.
        music?.let { soundPlayer().updateSound(it) }
    }

    /**
     * One snore loop; each instance plays snore.ogg as it starts, so every queued copy snores once
     * more.
     */
    inner class SleepSnoreAction : AnimationAction("bench/bench_sleep") {
        override fun getName(): String = "bench/bench_sleep"

        override fun start() {
            soundPlayer().play("snore.ogg")
            super.start()
        }
    }

    /**
     * Queues sleep start, n + 1 snore loops (9 when nextInt(8, 12) returns 8), then sleep finish.
     */
    private fun playSleepSequence() {
        addAction(PlayActionTask("bench/bench_sleep_start"))

        for (i in 0..random().nextInt(8, 12)) {
            addAction(SleepSnoreAction())
        }

        addAction(PlayActionTask("bench/bench_sleep_finish"))
    }

    /**
     * Plays the sit pose once on track 0; update advances the track and counts action time.
     */
    inner class SitAction : AnimationEventState() {
        private val label = "sit"

        override fun getName(): String = label

        override fun update(delta: Float) {
            advance(0, delta)
            updateActionTime(delta)
        }

        override fun start() {
            animator().play(
                0,
                "bench/bench_sit",
                false
            )
        }
    }

    /**
     * Fear reaction that also posts book_fall once, when track 0 reaches 121 / 30 ≈ 4.03 time
     * units into the clip.
     */
    inner class BookFearAction : AnimationEventState() {
        private val label = "bookFear"

        override fun update(delta: Float) {
            val entry = spineActor().trackEntries()[0]

            if (!bookFallen && entry != null && entry.trackTime >= 121 / 30f) {
                bookFallen = true
                eventDispatcher().dispatch(EventDispatcher.Event("book_fall", this@GrandpaBenchScene))
            }

            advance(0, delta)
            updateActionTime(delta)
            // World Z is reset each frame from the projected position plus 1.
            ownActor().setWorldZ(locations().project(position).values()[1] + 1.0f)
        }

        override fun getName(): String = label

        override fun start() {
            bookFallen = false
            animator().play(0, "reading/reaction_fear", false)
        }
    }

    inner class BookLeafThroughAction : AnimationEventState() {
        private val label = "bookLeafThrough"

        /**
         * Unlike the other actions, update only advances the track and does not call
         * updateActionTime.
         */
        override fun update(delta: Float) {
            advance(0, delta)
        }

        override fun getName(): String = label

        override fun start() {
            // Only one sound name exists, so random() always picks it; its playback is delayed by
            // 1200.
            val sound = arrayOf("leaf_through1").random()
            soundPlayer().playDelayed(1200L, "$sound.ogg")
            animator().play(0, "reading/leaf_through", false)
        }
    }

    inner class BookSurpriseAction : AnimationEventState() {
        private val label = "bookSurprise"

        override fun update(delta: Float) {
            advance(0, delta)
        }

        override fun getName(): String = label

        override fun start() {
            // One of two voice lines, picked at random, plays with the surprise clip.
            val sound = arrayOf("nu_i_nu", "yo_mayo").random()
            soundPlayer().play("ru/$sound.ogg")
            animator().play(0, "reading/reaction_surprise", false)
        }
    }

    inner class GetUpAction : AnimationEventState() {
        private val label = "getup"

        override fun getName(): String = label

        override fun update(delta: Float) {
            advance(0, delta)
            updateActionTime(delta)
        }

        override fun start() {
            animator().playRequest(
                0,
                AnimationRequest("bench/bench_sit", false, false, true)
            )
        }
    }

    /**
     * Generic one-shot animation task; actionName is also what isRestAction and isSleepStarting
     * match on.
     */
    inner class PlayActionTask(@get:JvmName("actionNameValue") val actionName: String) : AnimationEventState() {
        private val label = "action($actionName)"

        override fun getName(): String = label

        override fun update(delta: Float) {
            advance(0, delta)
            updateActionTime(delta)
        }

        override fun start() {
            // Besides playing the clip, start drives music: instrument start names post sticky
            // music_play, the first guitar or balalayka loop opens a looping sound that later
            // loops reuse while music is non-null, and finish names remove music_play and stop the
            // sound.
            if (actionName == "balalayika/balalayka_start" || actionName == "guitar/guitar_start") eventDispatcher().dispatch(EventDispatcher.Event("music_play", this@GrandpaBenchScene, sticky = true))
            if (music == null && (actionName == "guitar/guitar" || actionName == "guitar/guitar2")) music = soundPlayer().play("village_guitar_loop.ogg", true)

            else if (music == null && actionName == "balalayika/balalayka") music = soundPlayer().play("balalaika.ogg", true)

            else if (actionName == "guitar/guitar_finish" || actionName == "balalayika/balalayka_finish") {
                eventDispatcher().removeSticky("music_play")
                music?.stop()
            }

            animator().play(0, actionName, false)
        }
    }
}
