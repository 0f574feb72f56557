/*
 * Runs the grandpa's wood-chopping visit as one fixed queue built in onSceneStart: walk to point
 * 35, a randomized run of chops, firewood collection, then the walk home and exit, so
 * selectNextAction adds nothing. A rain event prunes queued animation actions so the visit skips
 * ahead. WoodcutterTrackHandler replaces the base track state, so every new track entry also
 * toggles the palette slots.
 */
package app.scene

import actions.AnimationAction
import actions.AnimationEventState
import actions.EndAction
import actions.GoToAction
import actions.StopWalkAction
import actions.MoveAction as WalkAction
import character.ActorBase
import anim.AnimationRequest
import spine.SpineActor
import character.CharacterScript
import events.EventHub
import kotlin.math.sqrt
import kotlin.random.Random
import geom.Vector2
import platform.Clock
import color.ColorTransforms
import rs.lib.mp.spine.SpineTrackEntry
import village.GrandpaScript
import village.TrackController

class WoodcutterScene : GrandpaState("grandpa_woodcutter"), EventHub.Listener {
	/**
	 * Returned by getTrackState, so every animation this scene starts passes through the palette
	 * switch.
	 */
	private val trackState = WoodcutterTrackHandler(this)

	companion object {}

	override fun getTrackState(): WoodcutterTrackHandler = trackState
	override fun selectNextAction() {}

	/**
	 * The firewood actor starts hidden and is added to the stage content only after its async
	 * load, and only if the stage view was not disposed meanwhile.
	 */
	override fun createFirewood() {
		super.createFirewood()
		val firewood = SpineActor(getLandscapeView())
		firewood.isVisible = false
		firewood.name = "firewood"
		firewood.setAssetDir("grandpa"); firewood.setAtlasName("grandpa")
		firewood.setSkeletonFiles(arrayOf("firewood.skel"))
		firewood.setAnimationName("animation")
		firewood.setScale(1.0f)

		firewood.loadAsync {
			val stageView = getStageView()
			if (!stageView.isDisposed) stageView.getContent().addChild(firewood)
		}
	}

	/**
	 * Finishing and collecting wood resolve to "rotation/0" instead of the base choice.
	 */
	override fun resolveWalkAnim(walkAnim: String, turn: Boolean): String? = when {
		walkAnim == "woodcutter/choop_wood_finish" || walkAnim == "woodcutter/choop_wood_collect" -> "rotation/0"
		else -> super.resolveWalkAnim(walkAnim, turn)
	}

	override fun onDisposeScene() {
		super.onDisposeScene()
		getEvents().unsubscribe(this)
		getProps().removeProp("firewood")
	}

	override fun onEvent(event: Any) {
		onRainEvent(event as EventHub.Event)
	}

	override fun onSceneStart() {
		// The body starts hidden at the door, offset 2 along Z.
		val door = locations().getPoint(ActorBase.HOME_POINT).getPosition()
		getBody().setWorldX(door.getCoords()[0])
		getBody().setWorldZ(door.getCoords()[1] + 2)
		getBody().setVisible(false)
		if (hasFlag(1)) placeAt(35)
		else {
			placeAtStart()
			if (getStats().isActive() && !getProps().isFull()) addAction(GrandpaState.PrepareAction())
			addAction(GoToAction(35))
		}

		addAction(AnimationAction("woodcutter/choop_wood_start"))
		val r = Random(Clock.now())
		// At least 8 rounds: energy 0.5 gives (18×0.5).toInt() = 9, and energy 0.3 gives 5, which
		// is raised to 8.
		val count = (18 * getStats().getEnergy()).toInt().coerceAtLeast(8)
		for (i in 0 until count) {
			// nextInt(0, 5) yields 0..4, so a round fails with 2/5 odds and chops with 3/5; a chop
			// is followed by an idle always at level 1 and with 33% odds at level 2.
			when (r.nextInt(0, 5)) {
				0 -> addAction(ChopWood("woodcutter/choop_wood_fail", "chop_fail.ogg"))
				1 -> addAction(ChopWood("woodcutter/choop_wood_fail_2", "chop_fail.ogg"))
				else -> {
					addAction(ChopWood("woodcutter/choop_wood", "chop.ogg"))
					if (getStats().getLevel() == 1 || (getStats().getLevel() == 2 && r.nextFloat() < 0.33f)) addAction(
							AnimationAction(
									"woodcutter/choop_wood_idle"
							)
					)
				}
			}
			// Lower energy sweats more: energy 0.75 gives sqrt(0.25)×0.5 = 0.25, and full energy
			// gives 0.
			val sweatProbability = sqrt(1.0f - getStats().getEnergy()) * 0.5f
			if (r.nextFloat() < sweatProbability) addAction(AnimationAction("woodcutter/choop_sweat"))
		}
		addAction(AnimationAction("woodcutter/choop_wood_finish"))
		addAction(CollectFirewood())
		addAction(CharacterScript.FaceAction(2))
		addAction(GoToAction(ActorBase.HOME_POINT))
		addAction(WalkAction(ActorBase.HOME_POINT, WalkAction.Mode.MOVE))
		addAction(StopWalkAction())
		addAction(createExitAction())
		addAction(EndAction())
		// The rain subscription is made only after the whole queue is built, so a rain event
		// always has the full queue to prune.
		getEvents().subscribe("rain", this)
	}

	private fun spawnFirewood() {
		getProps().spawnProp(0, 2, "firewood", null, 0f, 1f, Vector2(0f), Vector2(-10f, -91f), .5f)
	}

	inner class ChopWood constructor(
			private val animName: String,
			private val soundName: String
	) : AnimationAction(animName) {
		override fun onStart() {
			// Starts its animation on track 0 directly instead of through super.onStart.
			val entry = getTrackState().setAnimation(0, animName, false)
			// The sound plays only for the "snd" event, whose type is 5.
			entry?.setListener { state, type, trackEntry, eventName ->
				if (type == 5 && eventName == "snd") {
					val sound = getSoundPlayer().play(soundName)
					getSoundPlayer().applySpatial(sound)
				}
			}
		}
	}

	fun onRainEvent(e: EventHub.Event) {
		if (e.getType() != "rain") return
		// Drops every queued AnimationAction, ChopWood included, which ends the chopping early;
		// queued actions of other types stay.
		getActionQueue().removeMatching { s -> s is AnimationAction || s is ChopWood }
	}

	inner class CollectFirewood : AnimationEventState() {
		override fun getActionName(): String = "collect"

		override fun update(t: Float) {
			updateTrack(0, t) { spawnFirewood() }
		}

		override fun onStart() {
			getTrackState().setAnimation(0, "woodcutter/choop_wood_collect", false)
		}
	}

	inner class WoodcutterTrackHandler(script: GrandpaScript) : TrackController(script) {
		override fun createTrackEntry(track: Int, data: AnimationRequest): SpineTrackEntry? {
			val entry = super.createTrackEntry(track, data)

			// switch woodcutter palette
			val value = if (data.getAnimationName() == getSpineView().getRotationAnim() + "/0") 1f else -1f
			val slots = GrandpaState.getPaletteSlots()
			for (name in slots) {
				getSpine().setSlotColorTransform(name, ColorTransforms.alpha(value))
			}

			return entry
		}
	}
}
