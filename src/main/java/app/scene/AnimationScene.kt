package app.scene

import actions.AnimationAction
import actions.EndActionState
import actions.MoveAction
import actions.StopWalkAction
import character.ActorBase
import mood.Needs

/**
 * A small scene: grandpa comes out (unless he starts in place), plays one clip, then walks to the
 * door and goes in.
 */
open class AnimationScene(private val animation: String, id: String = "grandpa_animation") : GrandpaState(id) {
    private var played = false

    override fun onStart() {
        if (!hasFlag(1)) placeAtStart()
    }

    override fun buildTimeline() {
        if (!played) {
            played = true
            addAction(AnimationAction(animation))
            return
        }
        addAction(MoveAction(ActorBase.HOME_POINT))
        addAction(StopWalkAction())
        addAction(createDefaultAction())
        addAction(EndActionState())
    }
}

class ShoveScene : AnimationScene("mini_scene/scratch_head", "grandpa_shove")
class LeafRakeScene : AnimationScene("mini_scene/leaf_rake", "grandpa_leaf_rake")
class PokeScene : AnimationScene("mini_scene/poke", "grandpa_poke")
class WaterScene : AnimationScene("mini_scene/water", "grandpa_water")
class StandAroundScene : AnimationScene("mini_scene/stand_around", "grandpa_stand_around")
class StretchScene : AnimationScene("mini_scene/stretch", "grandpa_stretch")
class RoutineAnimScene : AnimationScene("mini_scene/routine", "grandpa_routine_anim")
class SmileScene : AnimationScene("mini_scene/smile", "grandpa_smile")
class RestScene : AnimationScene("mini_scene/rest", "grandpa_rest")
class FidgetScene : AnimationScene("mini_scene/fidget", "grandpa_fidget")
class BounceScene : AnimationScene("mini_scene/bounce", "grandpa_bounce")

/** The needs are kept for the scene; the clip does not depend on them. */
class PotScene(private val needs: Needs) : AnimationScene("mini_scene/pot", "grandpa_pot")

/** Grandpa stands facing right or left. */
class StandScene(private val faceRight: Boolean) : AnimationScene("mini_scene/stand", "grandpa_stand") {
    override fun onStart() {
        super.onStart()
        setDirection(if (faceRight) 2 else 1)
    }
}

/** A chore by the house: 0 idles, 1 speaks, 2 shouts. */
class ChoreScene(variant: Int) : AnimationScene(CLIPS[variant], "grandpa_chore") {
    companion object {
        private val CLIPS = arrayOf("mini_scene/idle", "mini_scene/speak", "mini_scene/shout")
    }
}

/** Fishing on the ice: the winter form of fishing. */
class WinterScene : FishingScene()
