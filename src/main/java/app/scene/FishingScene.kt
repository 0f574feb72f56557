/*
 * Drives the grandpa's fishing visit. onSceneStart places the actor at point 18, or walks it
 * there, and queues the opening action. After that, selectNextAction is asked for one action at a
 * time. Event markers ("fishing", "fishing_sleep", "fishing_success") record the current phase so
 * that handleInteraction and other listeners can test it, and each is removed when its phase ends.
 * Catches and failures show their item by swapping slot attachments and alpha through
 * applyFishAlpha and applyGarbageAlpha, which onEnterState resets to hidden.
 */
package app.scene

import actions.AnimationAction
import actions.AnimationEventState
import actions.EndAction
import actions.StopWalkAction
import actions.MoveAction as WalkAction
import character.ActorBase
import events.EventHub
import kotlin.random.Random
import math.MathUtil
import math.Rgba
import platform.RenderSettings
import color.ColorTransforms
import render.Easing
import visitors.VisitorScript

open class FishingScene : GrandpaState("grandpa_fishing"), EventHub.Listener {
	private var fishAlpha = 1.0f
	private var garbageAlpha = 1.0f
	private var caughtFish = ""
	/**
	 * Only the value "goldenFish" is tested: it skips the walk in, starts with FishingSuccess and
	 * forces the first catch to be the gold fish.
	 */
	var fishKind: String? = null
	/**
	 * Set by a visitor's interaction request; once true, selectNextAction keeps a sleeping grandpa
	 * asleep instead of rolling the 80% chance.
	 */
	var interacted = false
	/**
	 * Limits the forced golden catch to the first FishingSuccess of this instance; later catches
	 * draw from fishTypes at random, where gold_fish is one of four entries.
	 */
	private var goldFishCaught = false

	companion object {
		val fishTypes = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
		val junkItems = listOf("banka", "boot", "cola")
		val garbageSlots = listOf("garbage", "garbage2")
	}

	/**
	 * Blend times in seconds: 0.9 into fishing_start and from fishing_finish into walking, none
	 * into fishing_fail, and the base state's value for every other pair.
	 */
	override fun getMixDuration(cur: String, next: String) =
			when {
				next == "fishing_start" -> 0.9f
				cur == "fishing_finish" && next == "walk_normal" -> 0.9f
				next == "fishing_fail" -> 0f
				else -> super.getMixDuration(cur, next)
			}


	override fun isBlockedAnimation(baseAnim: String): Boolean = false

	/**
	 * Winding-down order: play fishing_finish, walk home, stop walking, then after a 4 s delay run
	 * the exit action and end the state.
	 */
	private fun beginFishingSequence() {
		addAction(FishingStop())
		addAction(WalkAction(ActorBase.HOME_POINT, WalkAction.Mode.MOVE))
		addAction(StopWalkAction())
		addAction(createExitAction().apply { setDelay(4f) })
		addAction(EndAction())
	}

	private fun playSleepEnding() {
		getEvents().remove("fishing_sleep")
		playAnimation("fishing_sleep_end")
	}

	override fun selectNextAction() {
		// After 180 units of state time the fishing marker is dropped and only the ending sequence
		// is queued in this call.
		if (getStateTime() > 180) {
			getEvents().remove("fishing")
			beginFishingSequence()
			return
		}

		if (getEvents().contains("fishing_sleep")) {
			// While asleep, the grandpa stays asleep if a visitor interacted, otherwise with 80%
			// odds; if not, the sleep ends and a new action is still chosen below in the same
			// call.
			if (interacted || Random.nextFloat() < 0.8f) {
				addAction(FishingSleepIdle())
				return
			}
			playSleepEnding()
		}

		when {
			// Each branch draws a fresh number, so overall odds are idle 70%, sleep 0.3×0.4 = 12%,
			// fail 0.3×0.6×0.3 = 5.4% (the cola variant in 30% of those), and success 12.6%.
			Random.nextFloat() < 0.7f -> addAction(AnimationAction("fishing_idle"))

			Random.nextFloat() < 0.4f -> playSleepStart()

			Random.nextFloat() < 0.3f -> when {
				Random.nextFloat() < 0.3f -> addAction(FishingFail("fishing_fail_cola"))
				else -> addAction(FishingFail("fishing_fail"))
			}

			else -> addAction(FishingSuccess())
		}
	}

	/**
	 * Stores alpha and writes it as the fourth of the eight transform values, keeping the first
	 * three at 1 and the last four at 0.
	 */
	private fun applyFishAlpha(alpha: Float) {
		fishAlpha = alpha
		getSpine().setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
	}

	private fun applyGarbageAlpha(alpha: Float) {
		garbageAlpha = alpha
		for (s in garbageSlots) {
			getSpine().setSlotColorTransform(s, floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
		}
	}

	/**
	 * Every entry starts with fish, garbage and glare hidden, so nothing from an earlier catch
	 * stays visible.
	 */
	override fun onEnterState(v: AnimationEventState) {
		applyFishAlpha(0f)
		applyGarbageAlpha(0f)
		getSpine().setAttachment("glare", "")
		getSpine().setAttachment("glare_in_bucket", "")
		super.onEnterState(v)
	}

	/**
	 * handleInteraction only accepts requests while this marker is posted.
	 */
	private fun playSleepStart() {
		getEvents().post(Marker("fishing_sleep"))
		playAnimation("fishing_sleep_start")
	}

	inner class FishingStart : AnimationAction("fishing_start") {
		override fun getActionName(): String = "startFishing"

		override fun onStart() {
			setMode(2)
			super.onStart()
		}
	}

	inner class FishingSuccess : AnimationEventState() {
		override fun getActionName(): String = "fishingSuccess"

		override fun onFinish() {
			super.onFinish()
			getEvents().remove("fishing_success")
		}

		override fun onStart() {
			getEvents().post(Marker("fishing_success"))
			// Track 0 plays fishing_success once without looping; the fish attachment is then
			// picked from fishTypes.
			val entry = getTrackState().setAnimation(0, "fishing_success", false)
			caughtFish = fishTypes.random(Random)

			// A requested golden fish skips to 110/30 ≈ 3.67 s into the animation; entry must be
			// non-null here, or checkNotNull throws.
			if (fishKind == "goldenFish" && !goldFishCaught) {
				caughtFish = "gold_fish"
				goldFishCaught = true
				// jump ahead in the animation
				checkNotNull(entry).trackTime = 110 / 30f
			}

			getSpine().setAttachment("fish", caughtFish)
			if (caughtFish == "gold_fish") {
				getSpine().setAttachment("glare", "fx_0003_glare_1")
				getSpine().setAttachment("glare_in_bucket", "fx_0003_glare_1")
			} else {
				getSpine().setAttachment("glare", "")
				getSpine().setAttachment("glare_in_bucket", "")
			}
			applyFishAlpha(1f)
			applyFishAlpha(-1f)
		}

		override fun update(t: Float) {
			if (caughtFish == "gold_fish") {
				val startFadeOutTime = 293 / 30f
				val entry = checkNotNull(getSpineView().getTrackEntries()[0])
				var alpha = 1f
				// animationIntensity fades the effect in over the state time and scales both the
				// fish alpha and the warm light below.
				val animationIntensity = Easing.fadeIn(getStateTime(), 60.0f, 0.5f)
				alpha *= animationIntensity
				val ct = getSpine().requestColorTransform()
				val aColorTransform = ColorTransforms.copy(ct)
				getContext().light.applyShading(
						aColorTransform,
						getBody().getDistanceMeters(),
						"light"
				)
				val fishColorTransform = ColorTransforms.multiply(aColorTransform, Rgba(1f, 1f, 1f, alpha))
				val trackTime = entry.trackTime
				// Before 293/30 ≈ 9.77 s of track time, the fish is drawn on the line with glare
				// at 75% of its color. After that, the fish shows in the bucket, whose glare is
				// scaled by fadeToBucket, and the line slots are hidden.
				if (trackTime < startFadeOutTime) {
					val glareColorTransform = ColorTransforms.multiply(fishColorTransform, Rgba(1f, 1f, 1f, .75f))
					getSpine().setSlotColorTransform("fish", fishColorTransform, true)
					getSpine().setSlotColorTransform("glare", glareColorTransform, true)
					getSpine().setSlotColorTransform("glare_in_bucket", ColorTransforms.alpha(0f))
					getSpine().setSlotColorTransform("fish_in_bucket", ColorTransforms.alpha(-1f))

				} else {
					val fadeToBucket = MathUtil.fadeOut(trackTime, entry.trackDuration, startFadeOutTime)
					val glareColorTransform = ColorTransforms.multiply(fishColorTransform, Rgba(1f, 1f, 1f, fadeToBucket * .75f))
					getSpine().setSlotColorTransform("fish_in_bucket", fishColorTransform, true)
					getSpine().setSlotColorTransform("glare", ColorTransforms.alpha(0f))
					getSpine().setSlotColorTransform("glare_in_bucket", glareColorTransform, true)
					applyFishAlpha(-1f)
				}
				if (!RenderSettings.simplified) {
					// add a warm light tint
					val lightFadeTime = 192 / 30f
					val lightEndTime = 449 / 30f
					// bump runs between 192/30 = 6.4 s and 449/30 ≈ 14.97 s; if it and the fade-in
					// both reach 1, the light alpha is 0.5 and adds 0.5, 0.45 and 0.15 to red,
					// green and blue.
					val lightIntensity = MathUtil.bump(lightFadeTime, lightEndTime, trackTime)
					val maxIntensity = 0.5f
					val totalIntensity = animationIntensity * lightIntensity * maxIntensity
					val color = getSpine().requestColorTransform()
					val lightColor = Rgba(1f, .9f, .3f, totalIntensity)
					getContext().light.applyShading(
							color,
							getBody().getDistanceMeters(),
							"ground"
					)
					// The light color is weighted by its alpha and added to the first three
					// entries of the ground-shaded transform before it is applied.
					color[0] += lightColor.getValues()[0] * lightColor.getValues()[3]
					color[1] += lightColor.getValues()[1] * lightColor.getValues()[3]
					color[2] += lightColor.getValues()[2] * lightColor.getValues()[3]
					getSpine().applyColorTransform()
				}
			} else {
				getSpine().setSlotColorTransform("glare", ColorTransforms.alpha(0f), true)
				getSpine().setSlotColorTransform("glare_in_bucket", ColorTransforms.alpha(0f))
				getSpine().setSlotColorTransform("fish_in_bucket", ColorTransforms.alpha(-1f))
			}
			// Track 0 is synced on every update, whichever fish was caught.
			syncTrack(0, t)
		}
	}

	/**
	 * Plays fishing_finish in mode 2 and hands updateTrack a block that sets mode 1.
	 */
	inner class FishingStop : AnimationAction("fishing_finish") {
		override fun getActionName(): String = "stopFishing"

		override fun update(t: Float) {
			updateTrack(0, t) { setMode(1) }
		}

		override fun onStart() {
			setMode(2)
			super.onStart()
		}
	}

	inner class FishingSleepIdle : AnimationAction("fishing_sleep_idle") {
		override fun getActionName(): String = "fishing_sleep_idle"

		override fun onStart() {
			getSoundPlayer().play("snore.ogg")
			super.onStart()
		}
	}

	inner class FishingFail(private val failAnim: String) : AnimationAction(failAnim) {
		override fun getActionName(): String = "fishingFail"

		override fun onStart() {
			super.onStart()
			// The cola fail animation always shows the cola; other fails pick any junk item, and
			// both garbage slots get the same one.
			val trash = if (failAnim == "fishing_fail_cola") "cola"
			else junkItems.random(Random)
			garbageSlots.forEach {
				getSpine().setAttachment(it, trash)
			}
			applyGarbageAlpha(1f)
			applyGarbageAlpha(-1f)
		}
	}

	/**
	 * Every event delivered here must be an EventHub.Event, or the cast throws.
	 */
	override fun onEvent(event: Any) {
		handleInteraction(event as EventHub.Event)
	}

	/**
	 * Only interaction_request events from a VisitorScript sender are answered; a null sender
	 * makes checkNotNull throw.
	 */
	fun handleInteraction(e: EventHub.Event) {
		if (e.getType() == "interaction_request") {
			val sender = checkNotNull(e.getSender())
			if (sender is VisitorScript) {
				interacted = true
				// A request is accepted only while the sleep marker is posted; otherwise check
				// throws IllegalStateException.
				check(getEvents().contains("fishing_sleep"))
				getEvents().post(EventHub.Event("interaction_response", this, 1))
			}
		}
	}

	override fun onSceneStart() {
		getActor().setDirection(2)
		getActor().skeleton = "fisherman"
		getEvents().post(Marker("fishing"))

		// With flag 1 or a golden fish, the actor appears at point 18 directly; otherwise it walks
		// from the start through point 3 to 18.
		if (hasFlag(1) || fishKind == "goldenFish") {
			placeAt(18)
		} else {
			placeAtStart()
			addAction(WalkAction(3, WalkAction.Mode.MOVE))
			addAction(WalkAction(18, WalkAction.Mode.MOVE))
		}

		if (fishKind == "goldenFish") {
			addAction(FishingSuccess())
		} else {
			addAction(FishingStart())
		}
	}

	override fun unregisterListeners() {
		getEvents().unsubscribe(this)
	}

	override fun registerListeners() {
		getEvents().subscribe("interaction_request", this)
	}

	override fun onDisposeScene() {
		getActor().skeleton = null
	}
}
