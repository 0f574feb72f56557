/*
 * Poses the village characters for still shots and gives them seasonal behaviors for tracks,
 * working through the owning VillageLifePart's landscape, world map and actors. playShot and
 * applyTrack pick a setup by string id. playShot ignores unknown ids, while applyTrack still
 * resets lighting for them. Per-character work is handed to each character's once as a block, and
 * positions come from numbered world map points plus fixed offsets. Shot poses hold an animation
 * at a fixed frame, written as the frame number over 30.
 */
package village

import cat.CatActor
import cat.CatLyingActor
import color.ColorTransforms
import cow.FarGrazer
import dog.DogActor
import dog.DogTimeActor
import dog.TreeActor
import grandma.HorseActor
import grandma.InstantMilkActor
import app.scene.FishingScene
import grandpa.JumpActor
import grandpa.LeavesActor
import grandpa.RunThroughActor
import horse.WalkerActor
import layout.LandscapeState
import geom.Vector2
import kotlin.math.sign
import rs.core.task.Timer
import rs.lib.mp.spine.SpineObject
import shot.ShotState
import slots.ColorSlotNames
import spine.SpineActor

class VillageScenes(private val life: VillageLifePart) {
    /**
     * The cast throws if the life part holds a landscape of another type.
     */
    fun getLandscape(): VillageLandscape {
        return life.landscape as VillageLandscape
    }

    fun getWorldMap(): LandscapeState {
        return life.landscapeState
    }

    /**
     * Only "village_summer" and "village_new_year" do anything; any other id leaves the scene
     * unchanged.
     */
    fun playShot(shotId: String) {
        if (shotId == "village_summer") {
            setupSummerShot()
        } else if (shotId == "village_new_year") {
            setupNewYearShot()
        }
    }


    /**
     * Marks a shot as running, then sets up the snowman, fog, background colour, camera,
     * background offsets, scene objects and grass before posing grandpa, grandma, dog and cat.
     */
    private fun setupNewYearShot() {
        ShotState.isShotRunning = true
        // Throws if the life part has no snowman, so this shot needs one to exist.
        val snowman = life.snowman ?: error("Required value was null.")
        // The snowman is added only while it has no parent; further down its parent must be a
        // SpineActor or the method throws.
        if (snowman.parent == null) {
            life.spineController.addActor(life.snowman)
        }
        getLandscape().context.renderer.fog.setDensity(0.25)
        getLandscape().context.colors.setBackgroundColor(0x6c798a)
        val camera = getLandscape().scene.camera
        // Centres the camera at 68% of its width and 100 scaled units below its top edge, e.g.
        // width 1000, height 800 and scale 2 give (680, 600).
        camera.position = Vector2(camera.width * 0.68f, camera.height - 100 * getLandscape().scene.scale)
        camera.zoom = 60f
        camera.apply()
        camera.update()
        life.tree.isVisible = false
        snowman.isPlaying = false
        // A parent of another type makes this cast throw, and a null parent reaches error.
        val snowmanParent = snowman.parent as SpineActor? ?: error("Required value was null.")
        snowmanParent.direction = 2
        snowmanParent.x += 40f
        snowmanParent.y += 0f
        snowmanParent.flag = false
        val ct = snowman.requestColorTransform()
        ColorTransforms.applyTint(ct, 0x8085a3, 1f)
        snowman.colorTransform = ct
        val landscapeBackground = getLandscape().background
        landscapeBackground.offsetX = 550f
        landscapeBackground.offsetY = 690f
        val sceneObjects = getLandscape().sceneObjects
        // Every scene object is enabled and hidden first, so afterwards only items 0, 2 and 3 are
        // shown; the list needs at least four items or the indexing below throws.
        for (item in sceneObjects.items()) {
            val e = item.item
            e.enabled = true
            e.isShown = false
        }
        sceneObjects.items()[0].item.isShown = true
        sceneObjects.items()[2].item.isShown = true
        sceneObjects.items()[3].item.isShown = true
        getLandscape().grass.grassHeight = 60f
        // Shared anchor for grandpa and grandma: world map point 0 shifted 50 along its second
        // coordinate, e.g. point (100, 200) gives (100, 250).
        var position = getWorldMap().getPoint(0).position
        position = Vector2(position)
        position.data[0] += 0f
        position.data[1] += 50f
        life.grandpa.once { actor ->
            val s: SpineObject = actor.spineObject
            // Every named colour slot gets the same eight-value transform before the winter skin
            // is set.
            for (slot in ColorSlotNames.names()) {
                s.setSlotColorTransform(slot, floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
            }
            actor.spineObject.skeleton.setSkin("winter2")
            // Resets the skeleton to its setup pose after the skin change.
            s.skeleton.setToSetupPose()
            // Grandpa stands 80 to the left of the shared anchor, grandma on it, and they face
            // opposite directions.
            actor.worldX = position.data[0] - 80f
            actor.worldZ = position.data[1]
            actor.direction = 2
            val entry = s.setAnimation(0, "patty_cake/confused", false)
            entry.stop()
            // Holds the pose at frame 124 of a 30 per second timeline, 124 / 30f ≈ 4.13 seconds
            // in.
            entry.trackTime = 124 / 30f
            val ct = s.requestColorTransform()
            ColorTransforms.applyTint(ct, 0xb0b0b0, 1f)
            s.colorTransform = ct
        }
        life.grandma.once { actor ->
            actor.spineObject.skeleton.setSkin("winter")
            actor.worldX = position.data[0]
            actor.worldZ = position.data[1]
            actor.isVisible = true
            actor.direction = 1
            val s = actor.spineObject
            val entry = s.setAnimation(0, "patty_cake/confused", false)
            entry.stop()
            entry.trackTime = 124 / 30f
            val ct = s.requestColorTransform()
            ColorTransforms.applyTint(ct, 0xb0b0b0, 1f)
            s.colorTransform = ct
        }
        life.dog.once { actor ->
            val p1 = getWorldMap().getPoint(13).position
            actor.worldX = p1.data[0] - 90f
            actor.worldZ = p1.data[1] - 540f
            actor.isVisible = true
            actor.direction = 1
            val s = actor.spineObject
            val entry = s.setAnimation(0, "idle/howls", false)
            entry.stop()
            entry.trackTime = 56 / 30f
            val ct = s.requestColorTransform()
            ColorTransforms.applyTint(ct, 0xa9a48f, 1f)
            s.colorTransform = ct
        }
        life.cat.once { actor ->
            val p1 = getWorldMap().getPoint(0).position
            actor.worldX = p1.data[0] - 140f
            actor.worldZ = p1.data[1] + 50f
            actor.direction = 2
            val s = actor.spineObject
            val entry = s.setAnimation(0, "sit/sit_lick_front_start", false)
            entry.stop()
            entry.trackTime = 0 / 30f
            val ct = s.requestColorTransform()
            ColorTransforms.applyTint(ct, 0xa9a48f, 1f)
            s.colorTransform = ct
        }
    }

    /**
     * Poses the summer shot: grandparents on the bench at point 34, dog near point 5, cat at point
     * 8 and cow near point 42, each frozen at a given frame.
     */
    private fun setupSummerShot() {
        life.grandpa.once { actor ->
            val p = getWorldMap().getPoint(34).position
            // Both grandparents use point 34 plus a bench offset computed for each actor, so they
            // sit at different places on the same bench.
            actor.worldX = p.data[0] + life.bench.getOffset(actor)
            actor.worldZ = p.data[1] + 65f
            actor.isVisible = true
            actor.direction = 1
            val entry = actor.spineObject.setAnimation(0, "bench/bench_sleep_start", false)
            entry.stop()
            entry.trackTime = 60 / 30f
        }
        life.grandma.once { actor ->
            val p = getWorldMap().getPoint(34).position
            actor.worldX = p.data[0] + life.bench.getOffset(actor)
            actor.worldZ = p.data[1] + 65f
            actor.isVisible = true
            actor.direction = 1
            val entry = actor.spineObject.setAnimation(0, "bench/idle", false)
            entry.stop()
            entry.trackTime = 0 / 30f
        }
        life.dog.once { actor ->
            val p = getWorldMap().getPoint(5).position
            actor.worldX = p.data[0] + 180f
            actor.worldZ = p.data[1]
            actor.isVisible = true
            actor.direction = 1
            val entry = actor.spineObject.setAnimation(0, "idle/lie_default", false)
            entry.stop()
            entry.trackTime = 0 / 30f
        }
        life.cat.once { actor ->
            val p = getWorldMap().getPoint(8).position
            // The cat is placed straight on point 8 with no offset.
            actor.setWorldPositionXZ(p)
            actor.isVisible = true
            actor.direction = 2
            val entry = actor.spineObject.setAnimation(0, "idle/tree_idle", false)
            entry.stop()
            entry.trackTime = 0 / 30f
        }
        life.cow.once { actor ->
            val p = getWorldMap().getPoint(42).position
            actor.worldX = p.data[0] + 150f
            actor.worldZ = p.data[1]
            actor.isVisible = true
            actor.direction = 1
            val s = actor.spineObject
            val ct = s.requestColorTransform()
            // Shading depends on the cow's distance in meters and the "ground" setting; the
            // transform takes effect only once applyColorTransform runs.
            getLandscape().scene.light.applyShading(ct, actor.getDistanceMeters(), "ground")
            s.applyColorTransform()
            val entry = s.setAnimation(0, "pasture/default_head_pinching_grass", false)
            entry.stop()
            entry.trackTime = 0 / 30f
        }
    }

    /**
     * Runs the matching seasonal setup, then sets lighting for every id, including unknown ones;
     * isAutumn is true only for "autumn".
     */
    fun applyTrack(trackId: String) {
        when (trackId) {
            "summer" -> setupSummerTrack()
            "autumn" -> setupAutumnTrack()
            "winter" -> setupWinterTrack()
        }
        val lighting = getLandscape().weather.settings.lighting
        lighting.isAutumn = (trackId == "autumn")
        lighting.opacity = 0.16f
        lighting.setRange(250f)
        lighting.setIntensity(0.5f)
    }

    private fun setupSummerTrack() {
        // The block ignores its argument and works on life.grandpa directly.
        life.grandpa.once {
            val s = life.grandpa
            s.removeActor("naked_flowers")
            val scene = FishingScene()
            scene.priority = 1
            scene.fishKind = "goldenFish"
            s.add(scene)
        }
        life.grandma.once {
            val state = HorseActor(0)
            state.priority = 1
            life.grandma.add(state)
        }
        // The dog is placed 180 left of point 18 and 10 back, facing direction 2, before its tree
        // behavior is added.
        life.dog.once { actor ->
            val p = life.landscapeState.getPoint(18).position
            actor.worldX = p.data[0] - 180f
            actor.worldZ = p.data[1] - 10f
            actor.isVisible = true
            actor.direction = 2
            val state = TreeActor()
            life.dog.add(state)
        }
        life.cow.once {
            val state = FarGrazer(0)
            state.sequenceMask = "far_graze"
            life.cow.add(state)
        }
    }

    /**
     * Winter gives grandpa a run-through and queues a jump, slows grandma with a delay, and gives
     * the dog, cat and horse their behaviors.
     */
    private fun setupWinterTrack() {
        life.grandpa.once {
            val state = RunThroughActor()
            state.priority = 1
            state.sequenceMask = "run_through"
            // When this 2700 timer finishes, a jump state with priority 1 is added to grandpa; the
            // timer is started before the run-through state is added.
            val task = Timer(2700)
            task.onFinishCallbackFun = {
                val jumpState = JumpActor()
                jumpState.priority = 1
                jumpState.popState = "jump"
                life.grandpa.add(jumpState)
            }
            task.start()
            life.grandpa.add(state)
        }
        life.grandma.once {
            // Int.sign of 3 is 1, so the delay passed is 1.
            life.grandma.setDelay(3.sign)
        }
        life.dog.once {
            val state = DogTimeActor(0L)
            life.dog.add(state)
        }
        life.cat.once {
            life.cat.add(CatLyingActor())
        }
        life.horse.once {
            val state = WalkerActor(6)
            state.sequenceMask = "far_walk"
            life.horse.add(state)
        }
    }

    private fun setupAutumnTrack() {
        life.grandpa.once {
            // Grandpa's states are cleared before the autumn leaves state is added, so no earlier
            // behavior remains alongside it.
            life.grandpa.clear()
            val state = LeavesActor(1)
            state.priority = 1
            state.setSeason("autumn")
            life.grandpa.add(state)
        }
        life.cow.once {
            // The grandma starts the instant milk scene once she is ready
            life.grandma.once {
                val state = InstantMilkActor()
                state.popState = "instant_milk"
                // 3.sign is 1, giving this state priority 1.
                state.priority = 3.sign
                life.grandma.add(state)
            }
        }
        life.cat.once {
            life.cat.add(CatActor())
        }
        life.dog.once {
            life.dog.add(DogActor())
        }
    }
}
