/*
 * Runs a snowball game in which thinkingA moves grandpa on odd ticks and thinkingB moves grandma
 * on even ticks, the two taking turns to advance a shared tick. Half-tick 0 places both actors.
 * After that, each side plays its half of the current pair, and onTick advances frameIndex and
 * chains round 0 into a second round. When the second round runs out, currentSequence becomes null
 * and both sides leave through runOut and runOffScreen. WalkAcross and RunAcross are actor states
 * whose scripts either keep an actor in the game or send it to a house scene.
 */
package game.scene.grandpa

import actions.ClearTracksAction
import actions.EndActionState
import actions.GaitAction
import actions.GoToAction
import actions.MoveAction as MoveTo
import app.scene.Grandpa
import app.scene.GrandpaState
import geom.Vector2
import ground.GroundSpec
import ground.GroundSpec.GroundType
import kotlin.random.Random
import partner.DogScript
import partner.PartnerWorld
import actions.ActionWrapper as SceneAction
import spine.SpineActor
import math.MathUtil
import village.GoHouseScene
import village.GrandpaScript
import village.SceneSpec
import village.SpineActorState
import picker.WeightedPicker

class GrandmaScript(grandpa: Grandpa, grandma: PartnerWorld) : VillageActorScript(grandpa, grandma) {
    companion object {
    }

    /**
     * Shared by both sides; only onTick changes it, so grandpa and grandma play the same pair
     * within one half-tick.
     */
    private var frameIndex = 0
    private var currentKey = 0
    private val grandpa: Grandpa = grandpa
    private val grandma: PartnerWorld = grandma
    /**
     * Holds 1 or 2. randomizeTerrain redraws it, and stepForTerrain combines it with terrain to
     * pick a path index.
     */
    private var speedLevel = 2
    private var terrain = GroundType.ROAD
    /**
     * Drawn once per instance. It picks round 1 over round 2 and chooses which exit variant runOut
     * and runOffScreen use.
     */
    private val fastMode = Random.nextFloat() < 0.5

    /**
     * Snowball rounds: pairs of grandpa and grandma animations, keyed by round.
     * Round 0 is followed by round 1 or 2, depending on [fastMode].
     */
    private val sequences = mapOf(
        0 to arrayOf(
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/defeat" to "play_snowballs/miss",
            "play_snowballs/miss2" to "play_snowballs/throw",
            "play_snowballs/miss" to "play_snowballs/throw",
            "play_snowballs/tease" to "play_snowballs/defeat"
        ),
        2 to arrayOf(
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/tease" to "play_snowballs/miss_fatality",
            "play_snowballs/throw2" to "play_snowballs/tease2",
            "play_snowballs/final2" to "play_snowballs/final2",
        ),
        1 to arrayOf(
            "play_snowballs/tease2" to "play_snowballs/throw",
            "play_snowballs/miss_fatality" to "play_snowballs/sad",
            "play_snowballs/throw" to "play_snowballs/throw",
            "play_snowballs/miss2" to "play_snowballs/throw",
            "play_snowballs/final" to "play_snowballs/final",
        )
    )

    /**
     * Becomes null once the second round ends, and both thinking methods take that as the cue to
     * leave.
     */
    private var currentSequence: Array<Pair<String, String>>? = sequences[currentKey]

    inner class WalkAcross : SpineActorState() {
        init {
            // lane is computed from direction, so direction must be set first.
            direction = MathUtil.flipDirection(getSpeedLevel())
            lane = stepForTerrain(direction)
            offsetX = 0f
            // Depth is the terrain's level Z minus the second coordinate of the lane path's start,
            // plus one.
            worldZ = terrainInfo.getLevelZ() - this@GrandmaScript.villageLife.landscapeState.getPath(lane).getStart().toArray()[1] + 1
            autoStart = true
        }

        override fun createScript(spineActor: SpineActor): WalkScript {
            return WalkScript()
        }

        inner class WalkScript : DogScript("go") {
            override fun onBegin() {
                // When both actors carry a snowball, the actor stays for the game and plays idle
                // only if grandpa holds his. Otherwise a GoHouseScene child runs and the state
                // ends.
                if (character.hasItem("snowball") && getGrandpa().hasItem("snowball")) {
                    if (getGrandpa().heldItem == "snowball") {
                        playAnim("idle/0")
                    }
                    return
                }
                val sceneSpec: SceneSpec = GoHouseScene()
                sceneSpec.autoStart = true
                addChildAction(SceneAction(sceneSpec))
                addAction(EndActionState())
            }

            /**
             * Snowball and idle clips cannot be interrupted; every other clip follows the parent
             * rule.
             */
            override fun isInterruptible(baseAnim: String): Boolean {
                if (!baseAnim.startsWith("play_snowballs") && !baseAnim.startsWith("idle")) {
                    return super.isInterruptible(baseAnim)
                }
                return false
            }

            override fun getGrandpa(): Grandpa {
                return villageLife.grandpa
            }

            override fun onFinish() {
                character.releaseItem()
            }
        }
    }

    inner class RunAcross : SpineActorState() {
        init {
            direction = getSpeedLevel()
            lane = stepForTerrain(direction)
            // Starts 350 units to the side given by speedLevel's sign, whereas WalkAcross starts
            // at offset 0.
            offsetX = MathUtil.directionSign(getSpeedLevel()) * 350f
            worldZ = terrainInfo.getLevelZ() - this@GrandmaScript.villageLife.landscapeState.getPath(lane).getStart().toArray()[1] + 1
            autoStart = true
        }

        override fun createScript(spineActor: SpineActor): RunScript {
            return RunScript()
        }

        inner class RunScript : GrandpaState("go") {
            override fun onBegin() {
                // Checks grandma's items rather than grandpa's. If she holds the snowball, this
                // actor only scratches its head; otherwise the scene is started from a callback.
                if (character.hasItem("snowball") && this@GrandmaScript.getGrandma().hasItem("snowball")) {
                    if (this@GrandmaScript.getGrandma().heldItem == "snowball") {
                        playAnim("mini_scene/scratch_head")
                        return
                    }
                    addCallback { startScene(this@GrandmaScript) }
                    return
                }
                val sceneSpec: SceneSpec = GoHouseScene()
                sceneSpec.autoStart = true
                addChildAction(SceneAction(sceneSpec))
                addAction(EndActionState())
            }

            override fun isInterruptible(baseAnim: String): Boolean {
                if (baseAnim.startsWith("play_snowballs")) {
                    return false
                }
                return super.isInterruptible(baseAnim)
            }

            override fun onFinish() {
                character.releaseItem()
            }
        }
    }

    /**
     * Grandma runs off screen and her actor is disposed.
     */
    private fun runOffScreen() {
        val script = scriptB
        val g = script.actor as PartnerWorld
        // The fast variant turns grandma around and ends without removing the actor, whose
        // disposal the callback just before has queued. The slow variant exits in her current
        // direction and ends with a default EndActionState.
        if (fastMode) {
            g.direction = MathUtil.flipDirection(g.direction)
            script.addAction(GaitAction("run"))
            script.addAction(MoveTo(Vector2(g.getOffViewportWorldX(g.direction), script.actor.worldZ)))
            script.addCallback { script.spineActor.dispose() }
            script.addAction(EndActionState().also { it.setRemoveActor(false) })
        } else {
            script.addAction(GaitAction("run"))
            script.addAction(MoveTo(Vector2(g.getOffViewportWorldX(g.direction), g.worldZ)))
            script.addAction(GaitAction("walk"))
            script.addCallback { script.spineActor.dispose() }
            script.addAction(EndActionState())
        }
    }

    /**
     * Grandpa quits the game; grandma's script is cancelled if her actor is still attached.
     */
    private fun runOut() {
        val script = scriptA
        val g = script.actor as Grandpa
        // The fast variant stops grandpa 200 units from zero on his facing side and plays
        // reaction/nevermind. The slow variant turns him, nudges him 55 units that way and runs
        // him off screen.
        if (fastMode) {
            script.addAction(GaitAction("run"))
            script.addAction(MoveTo(Vector2(MathUtil.directionSign(g.direction) * 200f, g.worldZ)))
            script.addAction(GaitAction("walk"))
            script.playAnim("reaction/nevermind")
        } else {
            g.direction = MathUtil.flipDirection(g.direction)
            script.addCallback { g.worldX = g.worldX + MathUtil.directionSign(g.direction) * 55f }
            script.addAction(GaitAction("run"))
            script.addAction(MoveTo(Vector2(g.getOffViewportWorldX(g.direction), script.actor.worldZ)))
            script.addAction(EndActionState().also { it.setRemoveActor(false) })
        }
        // Queued after either variant's actions. Besides cancelling grandma's script, it disposes
        // grandpa's actor and finishes this script.
        script.addCallback {
            if (scriptB.spineActor.isAttached()) {
                scriptB.cancel()
            }
            script.spineActor.dispose()
            script.finish()
        }
    }

    /**
     * Looked up on every access, so it follows any change randomizeTerrain makes to terrain.
     */
    val terrainInfo: GroundSpec get() = villageHelper.getSpec(terrain)

    fun randomizeTerrain () {
        speedLevel = if (Random.nextBoolean()) 1 else 2
        // ROAD carries weight 0.5 and TREE 0.4; no other ground type can be picked here.
        terrain = WeightedPicker(arrayOf(
            Pair(0.5f, GroundType.ROAD),
            Pair(0.4f, GroundType.TREE),
        )).pick()
    }

    fun getSpeedLevel (): Int {
        return speedLevel
    }

    private fun currentStep (): Int {
        return stepForTerrain(speedLevel)
    }

    /**
     * For example, speedLevel 2 on ROAD gives path 23 and any other level gives 1. On TREE the
     * results are 8 and 49, and every other terrain gives 0.
     */
    private fun stepForTerrain (i: Int): Int {
        return when (terrain) {
            GroundType.ROAD -> if (i == 2) 23 else 1
            GroundType.TREE -> if (i == 2) 8 else 49
            else -> 0
        }
    }

    /**
     * Does not reset frameIndex; onTick sets it to zero right after switching.
     */
    private fun setSequence (p: Int) {
        if (currentKey == p) return
        currentKey = p
        currentSequence = sequences[p]
    }

    override fun thinkingA(s: GrandpaScript) {
        require(s is GrandpaState)
        // Goes ahead on odd ticks, including -1, since -1 % 2 is -1. Moving to the even tick fires
        // onTick, so frameIndex and currentSequence are updated before they are read below.
        if ((tick % 2) == 0) return
        setTick(tick + 1)
        val g = s.actor as Grandpa

        when (halfTick) {
            0 -> {
                // The target X is the start of the path chosen by currentStep, kept at grandpa's
                // own depth.
                val walkSpec = s.villageLife.landscapeState.getPath(currentStep()).getStart()

                val d1 = Vector2(walkSpec.toArray()[0], g.worldZ)
                // A busy grandpa is placed at once. Otherwise he turns, jumps there instantly,
                // starts the invite clip and then faces back. In both cases he then heads home.
                if (s.isBusy(1)) {
                    g.setWorldPositionXZ(d1)
                } else {
                    s.addAction(s.TurnAction(MathUtil.flipDirection(g.direction)))
                    s.addAction(ClearTracksAction())
                    val l = MoveTo(d1)
                    l.setAbsolute(true)
                    l.setInstant(true)
                    s.addAction(l)
                    s.playAnimAsync("play_snowballs/invite")
                    s.addCallback { g.direction = MathUtil.flipDirection(g.direction) }
                }

                s.addAction(GoToAction(s.home))
                return
            }

        }
        // Worked trace: half-tick 1 plays pair 0 and half-tick 2 plays pair 1. Round 0's five
        // pairs run out at half-tick 6, where the next round's first pair plays.
        val q = currentSequence
        if (q == null) {
            runOut()
        } else {
            s.addAction(ClearTracksAction())
            s.playAnimAsync(q[frameIndex].first
            )
        }
    }

    override fun thinkingB(s: GrandpaScript) {
        require(s is DogScript)
        // Moves from an even tick to an odd one, which fires no onTick, so grandma plays the
        // frameIndex grandpa has just used.
        if ((tick % 2) != 0) return
        setTick(tick + 1)
        // On the opening half-tick grandma throws and teases, unless she is busy, in which case
        // she waits 100 instead.
        if (halfTick == 0) {
            if (!s.isBusy(1)) {
                s.addAction(ClearTracksAction())
                s.playAnimAsync("play_snowballs/throw"
                )
                s.playAnimAsync("play_snowballs/tease2"
                )
            } else {
                s.pause(100L)
            }
            return
        }
        val q = currentSequence
        if (q == null) {
            runOffScreen()
        } else {
            s.addAction(ClearTracksAction())
            s.playAnimAsync(q[frameIndex].second
            )
        }
    }

    override fun onTick() {
        // frameIndex stays 0 through half-ticks 0 and 1, so pair 0 plays on half-tick 1.
        if (halfTick > 1) {
            frameIndex += 1
            // Round 0 switches to round 1 when fastMode is set and to round 2 otherwise. The fast
            // game ends at half-tick 11, when round 1's five pairs run out, and the slow game ends
            // at half-tick 10, after round 2's four pairs.
            if (frameIndex == checkNotNull(currentSequence).size) {
                if (currentKey == 0) {
                    setSequence(if (fastMode) 1 else 2)
                    frameIndex = 0
                } else {
                    currentSequence = null
                }
            }
        }
    }

    fun getGrandma(): PartnerWorld {
        return grandma
    }

}
