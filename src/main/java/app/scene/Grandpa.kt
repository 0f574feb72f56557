/*
 * Grandpa is a village actor that sets up its Spine skeleton and walk tuning, registers sound and
 * clap events once the skeleton loads, and picks a skin from season and region side. start()
 * subscribes to weather changes, refreshes needs, then either runs idle behaviour or calls goHome.
 * runIdleBehaviour tries dog scenes first, then grandma-dependent village scenes, then up to 64
 * weighted random scripts, each filtered by canRunScript against the data map. A finished script
 * advances needs and calls goHome, and resume advances needs and runs idle again. HomeInBehavior
 * pairs a grandpa home-in animation with a door animation and may add a pig or grandma side scene.
 */
package app.scene

import spine.SpineActor
import picker.IndexPicker as RandomCycle
import picker.WeightedPicker
import actions.ActionWrapper
import character.ActorBase
import character.BehaviorHost
import clock.TimeUtil
import color.ColorTransforms
import core.DebugFlags
import core.Seeds
import game.scene.grandpa.DogSausageScript
import game.scene.grandpa.DogStickPlay
import math.MathUtil as MathUtils
import geom.Vector2
import partner.DogScript
import mood.GrandpaAnimations
import mood.Needs
import names.NameHash
import poultry.CountedItem
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.RsMotionEvent
import scenery.LandscapeView
import scripting.ActiveScript
import script.Continuation
import ground.GroundSpec.GroundType
import village.DataMapProvider
import village.GrandpaScript
import village.Region.Side
import village.SpineTracks
import village.VillageLandscape
import kotlin.math.max
import kotlin.math.pow
import kotlin.random.Random

/**
 * The constructor's landscape must be a VillageLandscape, because the cast below throws otherwise.
 */
class Grandpa(
    landscapeView: LandscapeView,
) :
    ActorBase(landscapeView) {
    companion object {
        /**
         * Only skins named here get applyClothingTint(true) in doSkinSetup; any other skin passes
         * false.
         */
        private val skins = arrayOf("sport", "sport2", "winter", "winter2", "winter_american")
        private val joyAnimations = arrayOf("joy/joy", "joy/joy2", "joy/joy3")
        /**
         * Returns the shared private array itself, so a caller that writes into it changes what
         * every later caller sees.
         */
        fun getJoyAnimations(): Array<String> = joyAnimations
    }
    /**
     * Read only in doSkinSetup, and only when no skin is chosen yet, the season is not winter and
     * the side is not WEST.
     */
    private var skinOverride: String? = null
    /**
     * Tap-cycle position into getSkinList(); onTap wraps it modulo the list size, so the first tap
     * lands on index 1, not 0.
     */
    private var skinIndex = 0
    private val villageLandscape =
        landscapeView.landscape as VillageLandscape
    /**
     * Lazy, so the landscape's lifePart is fetched on first use, after construction has finished.
     */
    private val village by lazy { villageLandscape.lifePart }
    private val dataMap by lazy { DataMapProvider.load() }
    /**
     * Used only by playRandomLook to choose a ChoreScene variant.
     */
    private val randomInt = RandomCycle(1)
    /**
     * Seeded from Seeds.next(); createDrinkScript uses nextInt(2), so the ArtistScene variant is 0
     * or 1.
     */
    private val randomSource = Random(Seeds.next())

    val needs = Needs(landscapeView)

    // Kept so that the same listener can be removed on dispose
    private val onWeatherChange: (Any?) -> Unit = { updateNeeds() }

    init {
        setName("grandpa")
        setAssetDir("grandpa")
        setSkeletonName("grandpa")
        setSkeletonFiles(arrayOf("grandpa.skel", "fisherman.skel"))
        setSkeletonIds(
            mapOf(
                "grandpa" to 1,
                "fisherman" to 2
            )
        )
        setWalkAnimation("walk/0")
        setWalkTrack(1)
        setScale(0.78124994f)
        setWalkSpeed(54.687496f)
        setMinWalkSpeed(17.187498f)
        setStepLength(18.749998f)
        // In debug runs both ends of the pause range are 1000, which leaves a single fixed value.
        if (DebugFlags.debug) {
            setPauseRange(
                LongRange(
                    1000L,
                    1000L
                )
            )
        }
    }

    /**
     * Two events on "diging/dig" at positions 20 and 50; addDigHoleEvents reuses the same offsets
     * for each dig cycle.
     */
    private fun addDigSounds() {
        val stateData = spineObject.stateData
        stateData.addEvent("diging/dig", 20, "snd_spade_tick")
        stateData.addEvent("diging/dig", 50, "snd_ground_drop")
    }

    /**
     * Builds a 100×5 bar centred on the actor (x -50), raised by 1.3 times the hit rect height, or
     * placed at 0 when there is no hit rect. A full-width white child named "mood_indicator" sits
     * on it. start() calls this only in debug mode without static mode.
     */
    private fun createMoodIndicator() {
        val background = Quad()
        background.width = 100f
        background.height = 5f
        background.x = -50f
        background.y = (hitRect?.height ?: 0f) * -1.3f
        // Black background bar
        val channel = (255 * 0.0f).toInt()
        val red = Math.min(channel, 255)
        val green = Math.min(channel, 255)
        background.color = Math.min(channel, 255) or (red shl 16 or (green shl 8))
        village.content.addChild(background)
        val indicator = Quad()
        indicator.name = "mood_indicator"
        indicator.width = background.width
        indicator.height = background.height
        indicator.x = 0f
        indicator.y = 0f
        indicator.color = 0xFFFFFF
        background.addChild(indicator)
        setVisible(false)
    }

    /**
     * A busy horse gives null, and runIdleBehaviour counts that as a spent attempt.
     */
    private fun createHorseScript(): GrandpaScript? {
        if (village.horse.isBusy) {
            return null
        }
        return village.horse.createScript(true)
    }

    /**
     * "default" gets six clap events, "confused" gets seven, and "consolation2" gets one
     * "after_candy_pass" event at 300.
     */
    private fun addPattyCakeEvents() {
        val stateData = spineObject.stateData
        stateData.addEvent("patty_cake/default", 5, "clap")
        stateData.addEvent("patty_cake/default", 22, "clap_double")
        stateData.addEvent("patty_cake/default", 40, "clap")
        stateData.addEvent("patty_cake/default", 56, "clap_double")
        stateData.addEvent("patty_cake/default", 72, "clap")
        stateData.addEvent("patty_cake/default", 92, "clap_double")
        stateData.addEvent("patty_cake/confused", 20, "clap_double")
        stateData.addEvent("patty_cake/confused", 34, "clap")
        stateData.addEvent("patty_cake/confused", 50, "clap_double")
        stateData.addEvent("patty_cake/confused", 61, "clap_double")
        stateData.addEvent("patty_cake/confused", 72, "clap")
        stateData.addEvent("patty_cake/confused", 95, "clap")
        stateData.addEvent("patty_cake/confused", 111, "clap")
        stateData.addEvent("patty_cake/consolation2", 300, "after_candy_pass")
    }

    private fun addShovelEvents() {
        val stateData = spineObject.stateData
        stateData.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        stateData.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    // Checks season, weather, hour and needs conditions of the script
    private fun canRunScript(script: GrandpaScript): Boolean {
        // Every script the idle loop picks needs an entry in the data map, keyed by script id; a
        // missing entry throws here.
        val entry =
            dataMap[script.id] ?: throw IllegalStateException("Required value was null.")
        val temperatureRange =
            entry.temperature.min..entry.temperature.max
        val apparentRange =
            entry.apparentTemperature.min..entry.apparentTemperature.max
        val weather = landscape.context.weather
        val hour = TimeUtil.hourOf(landscape.context.moment.localTime)
        val sky =
            landscape.context.weather.sky
        val condition = sky.condition.value
        val precipitation = sky.precipitation
        // The apparent temperature is used when provided, otherwise the plain temperature is
        // checked against the apparent range.
        val feltTemperature =
            if (weather.apparent.temperature.isProvided) weather.apparent.temperature else weather.temperature
        // Weather checks pass when a value is not provided, and an empty sky-condition list
        // accepts any condition. Example: entry temperature -10..5 with a provided 8 fails, while
        // the same entry with no temperature value passes that test. The ranges are closed, so
        // both ends count.
        if (landscape.context.season.id in entry.seasons && (entry.skyConditions.isEmpty() || condition in entry.skyConditions)
            && (!weather.temperature.isProvided || weather.temperature.value in temperatureRange)
            && (!feltTemperature.isProvided || feltTemperature.value in apparentRange)
        ) {
            val hours = entry.hours
            // After season and weather, the hour must be in the entry's hours. Tiredness, expected
            // precipitation and storms each block the script unless the entry allows them.
            if (hour in hours && (entry.allowsTired || !needs.isTired) && (entry.allowsPrecipitation || !precipitation.isExpected) && (entry.allowsStorm || !sky.isStormy)) {
                return true
            }
        }
        return false
    }

    /**
     * Dark always fails. Otherwise the first child of village content whose name hash matches
     * "chicken" must be a SpineActor with a loaded skeleton.
     */
    private fun isChickenReady(): Boolean {
        if (isDark()) {
            return false
        }
        val content = village.content
        val chickenHash = NameHash.of("chicken")
        val chicken = content.children.firstOrNull { it.nameHash == chickenHash } as? SpineActor ?: return false
        return chicken.spineObject.isLoaded
    }

    /**
     * The skins that onTap cycles through: five for the WEST side and six otherwise.
     */
    private fun getSkinList(): List<String> =
            if (villageLandscape.region
                    .side == Side.WEST
            ) listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter") else listOf(
                "holiday",
                "naked_flowers",
                "naked_gray",
                "naked_strip",
                "normal",
                "winter"
            )

    private fun isDark(): Boolean = context.dayState.isDark

    /**
     * Each play* helper below builds a new scene, sets its mode where it takes one, and hands it
     * to play().
     */
    fun playYawn(mode: Int) {
        val script = GrandpaAppleTree()
        script.setMode(mode)
        play(script)
    }

    fun playDrink(variant: Int, mode: Int = 0) {
        val script = ArtistScene(variant)
        script.setMode(mode)
        play(script)
    }

    /**
     * True only when away from home and the current script is an ActiveScript that is still
     * running.
     */
    fun isScriptActive(): Boolean {
        if (isHome) {
            return false
        }
        val script = script ?: return false
        return script is ActiveScript && script.isRunning
    }

    fun playTalk(variant: Int, mode: Int = 0) {
        val script = GrandpaBenchScene(variant)
        script.setMode(mode)
        play(script)
    }

    /**
     * A new instance each call: WinterScene when the season id is "winter", FishingScene
     * otherwise.
     */
    fun createSeasonalScript(mode: Int = 0): GrandpaState {
        val scene: GrandpaState
        if (landscape.context.season.id == "winter") {
            scene = WinterScene()
            scene.setMode(mode)
        } else {
            scene = FishingScene()
            scene.setMode(mode)
        }
        return scene
    }

    fun playCough(mode: Int) {
        val script = CoffeeScene()
        script.setMode(mode)
        play(script)
    }

    /**
     * Does nothing at home. At stage 0 the variant is 3 or 0, depending on mood's inverse-lerp
     * position between 0.1 and 0.0. Otherwise it is 5 in the dark and 4 in daylight.
     */
    fun playMood() {
        var routineScene: RoutineScene
        if (isHome) {
            return
        }
        if (needs.stage == 0) {
            routineScene =
                if (MathUtils.inverseLerp(
                        needs.mood,
                        0.1f,
                        0.0f
                    ) > 0.5f
                ) RoutineScene(3) else RoutineScene(0)
        } else if (landscape.context.dayState.isDark) {
            routineScene = RoutineScene(5)
        } else routineScene = RoutineScene(4)
        // Stage 0 sets mood to exactly 0.05. Other stages lower it by 0.1 with a 0.05 floor: 0.5
        // becomes 0.4, and 0.12 becomes 0.05 rather than 0.02.
        if (needs.stage == 0) {
            needs.mood = 0.05f
        } else {
            needs.mood =
                max(
                    0.05f,
                    needs.mood - 0.1f
                )
        }
        play(routineScene)
    }

    fun playSeasonal(mode: Int) {
        play(createSeasonalScript(mode))
    }

    fun playScratch(mode: Int) {
        val script = ShoveScene()
        script.setMode(mode)
        play(script)
    }

    fun playFidget(mode: Int = 0) {
        val script = FidgetScene()
        script.setMode(mode)
        play(script)
    }

    fun playHop(mode: Int = 0) {
        val script = MowerScene()
        script.setMode(mode)
        play(script)
    }

    fun playNod(mode: Int) {
        val script = LeafRakeScene()
        script.setMode(mode)
        play(script)
    }

    /**
     * A running active script blocks interruption. Class matches below use equality with exact
     * ::class values, so a subclass of the listed types would not count.
     */
    fun isInterruptible(): Boolean {
        if (isScriptActive()) {
            return false
        }
        val script = script ?: return false
        val state = script as? GrandpaState ?: return false
        // A RoutineScene can be interrupted only while its controller is in Sitting, Resting or
        // Waiting.
        if (state is RoutineScene && state.controller.currentType in listOf(
                RoutineScene.Sitting::class,
                RoutineScene.Resting::class,
                RoutineScene.Waiting::class
            )
        ) {
            return true
        }
        // Any other GrandpaState can be interrupted only in the home-in or default behaviour.
        return listOf(HomeInBehavior::class, BehaviorHost.DefaultBehavior::class).contains(state.controller.currentType)
    }

    fun playPoke() {
        play(PokeScene())
    }

    fun playSnore(mode: Int) {
        val script = PigSleddingScene()
        script.setMode(mode)
        play(script)
    }

    fun playBlink(mode: Int) {
        val script = WaterScene()
        script.setMode(mode)
        play(script)
    }

    fun playAnimation(animation: String, mode: Int = 0) {
        val script = AnimationScene(animation)
        script.setMode(mode)
        play(script)
    }

    fun playLaugh(mode: Int) {
        val script = StandAroundScene()
        script.setMode(mode)
        play(script)
    }

    fun playWave(mode: Int) {
        val script = StretchScene()
        script.setMode(mode)
        play(script)
    }

    fun playFace(faceRight: Boolean, mode: Int = 0) {
        val script = StandScene(faceRight)
        script.setMode(mode)
        play(script)
    }

    fun playNeedAction(mode: Int = 0) {
        val script = PotScene(needs)
        script.setMode(mode)
        play(script)
    }

    fun playBounce() {
        play(BounceScene())
    }

    fun playStand(mode: Int = 0) {
        val script = RoutineAnimScene()
        script.setMode(mode)
        play(script)
    }

    fun playDig(mode: Int) {
        val script = GrandpaDiggingScene()
        script.setMode(mode)
        play(script)
    }

    fun playSit(mode: Int = 0) {
        val script = BasketScene()
        script.setMode(mode)
        play(script)
    }

    fun playRandomLook(mode: Int) {
        val variant = randomInt.next(3)
        val script = ChoreScene(variant)
        script.setMode(mode)
        play(script)
    }

    /**
     * Same scene as createShoutScript, so a direct shout and a random idle shout match.
     */
    fun playShout(mode: Int) {
        val script = ChoreScene(2)
        script.setMode(mode)
        play(script)
    }

    fun setSkinOverride(skin: String?) {
        skinOverride = skin
    }

    /**
     * One transform goes to every clothing slot, and only its fourth value changes: 1 when
     * visible, 0 when not.
     */
    fun applyClothingTint(visible: Boolean) {
        val transform = floatArrayOf(
            1.0f, 1.0f, 1.0f,
            if (!visible) 0.0f else 1.0f,
            0.0f,
            0.0f,
            0.0f,
            0.0f
        )
        for (slot in GrandpaAnimations.clothingSlots) {
            spineObject.setSlotColorTransform(
                slot,
                transform
            )
        }
    }

    /**
     * Does nothing when disposed, in static mode or at home. Otherwise each option below either
     * starts something and returns or falls through to the next, and goHome() is the last resort.
     */
    fun runIdleBehaviour() {
        if (isDisposed || DebugFlags.staticMode) {
            return
        }
        if (isHome) {
            return
        }
        val dog = village.dog
        // Short-circuit evaluation means a random roll happens only for the matching ground. ROAD
        // always qualifies, TREE on a roll under 0.8 and BACKYARD under 0.1, and then a further
        // 0.2 roll gates the stick play.
        if (dog.groundType === GroundType.ROAD || dog.groundType === GroundType.TREE && Random.nextFloat() < 0.8f || dog.groundType === GroundType.BACKYARD && Random.nextFloat() < 0.1f) {
            if (Random.nextFloat() < 0.2f) {
                val stickPlay = DogStickPlay(this, dog)
                stickPlay.prepare()
                // The dog scene is set before readiness is checked. If the dog is not ready, that
                // scene stays set and control falls through to the sausage and village options.
                setDogScene(stickPlay)
                if (dog.isReady("play_dog_stick")) {
                    startEvent("play_dog_stick")
                    stickPlay.begin()
                    // When the wrapped action completes, actions are reset and the dog scene is
                    // cleared, so the next idle pass starts clean.
                    runScript(ActionWrapper(stickPlay.Action())) {
                        resetActions()
                        setDogScene(null)
                    }
                    return
                }
            }
        }
        // Sausage feeding is tried only on ROAD ground, on a 0.2 roll, whatever the stick-play
        // roll gave.
        if (dog.groundType === GroundType.ROAD && Random.nextFloat() < 0.2f) {
            val sausageScript = DogSausageScript(this, dog)
            sausageScript.prepare()
            setDogScene(sausageScript)
            if (dog.isReady("dog_eats_sausage")) {
                startEvent("dog_eats_sausage")
                runScript(ActionWrapper(sausageScript.Action())) {
                    resetActions()
                    setDogScene(null)
                }
                return
            }
        }
        // Both village scenes need grandma hidden. The winter one also needs a 0.1 roll and the
        // winter season id.
        if (!village.grandma.isVisible && Random.nextFloat() < 0.05f) {
            village.playBenchScene()
            return
        }
        val season = landscape.context.season.id
        if (!village.grandma.isVisible && Random.nextFloat() < 0.1f && season == "winter") {
            village.playIdleScene()
            return
        }
        // Try up to 64 random picks
        var attempts = 64
        // remaining is taken before the bound check, so exactly 64 iterations run. A null pick or
        // one failing canRunScript costs an attempt, and a failing pick that is already running is
        // cancelled.
        while (true) {
            val remaining = attempts - 1
            if (attempts <= 0) {
                break
            }
            val script = pickIdleScript()
            if (script != null) {
                if (canRunScript(script)) {
                    // A passing pick ends the search even if it is already running or is not a
                    // GrandpaState; in those cases nothing new is played.
                    if (!script.isRunning && script is GrandpaState) {
                        play(script)
                    }
                    return
                }
                if (script.isRunning) script.cancel()
            }
            attempts = remaining
        }
        goHome()
    }

    /**
     * moodState 1 picks the happy exit, 2 the sad one and any other value the plain one. If the
     * skeleton lacks that animation, the bare "home_out" is used.
     */
    override fun getHomeOutAnimations(variant: Int): Pair<String, String> {
        val animation: String
        val moodState = needs.moodState
        if (moodState == 1) {
            animation = "home_out/homeout_happy"
        } else if (moodState != 2) {
            animation = "home_out/home_out"
        } else {
            animation = "home_out/homeout_sad"
        }
        var homeOut: String
        if (spineObject.state.hasAnimation(animation)) {
            homeOut = animation
        } else {
            homeOut = "home_out"
        }
        var doorAnimation = "open_home_out"
        // homeOut is compared with the first two entries of GrandpaAnimations.homeOutAnimations. A
        // happy or sad door animation is used only if the door controller has it; otherwise the
        // default stays.
        val isHappy = homeOut == GrandpaAnimations.homeOutAnimations[0]
        val candidate =
            if (isHappy) {
                "open_home_out_happy"
            } else if (homeOut == GrandpaAnimations.homeOutAnimations[1]) {
                "open_home_out_sad"
            } else {
                "open_home_out"
            }
        if (village.doorController.hasAnimation(candidate)) {
            doorAnimation = candidate
        }
        return Pair(
            homeOut,
            doorAnimation
        )
    }

    /**
     * The weather listener is added before updateNeeds(), so needs are fresh both now and after
     * every later weather change. Mode 4 or debug mode skips idle behaviour and goes home.
     */
    fun start() {
        if (DebugFlags.debug && !DebugFlags.staticMode) {
            createMoodIndicator()
        }
        landscape.context.weather.onChange.add(onWeatherChange)
        updateNeeds()
        if (landscape.context.mode != 4 && !DebugFlags.debug) {
            runIdleBehaviour()
        } else {
            goHome()
        }
    }

    /**
     * Stage 0 always draws from the two start scenes; later stages use the full weighted table.
     */
    private fun pickIdleScript(): GrandpaScript? =
        if (needs.stage == 0) createStartScript() else createRandomScript()

    /**
     * Both scenes are built before picking, unlike createRandomScript, whose entries are lambdas.
     */
    private fun createStartScript(): GrandpaState =
        WeightedPicker(
            arrayOf<Pair<Float, GrandpaState>>(
                1.0f to RoutineScene(0),
                1.0f to RoutineScene(3)
            )
        ).pick()

    private fun createRandomScript(): GrandpaScript? {
        // Lambdas mean only the chosen entry builds its script. With neither need flag set, the
        // weights sum to 125.5, of which the chicken entry carries 100. With wantsTalk and
        // wantsCoffee both set, the talk and coffee entries become 9 each and the sum is 142.4.
        val choices = arrayOf<Pair<Float, () -> GrandpaScript?>>(
            1.0f to { createIdleScript() },
            1.0f to { createSpeakScript() },
            1.0f to { createFaceLeftScript() },
            1.0f to { createFaceRightScript() },
            1.0f to { createStandScript() },
            1.0f to { createSitScript() },
            1.0f to { createDigScript() },
            1.0f to { createWaveScript() },
            1.0f to { createSmileScript() },
            0.4f to { createNodScript() },
            (if (needs.wantsTalk) 9.0f else 1.0f) to { createTalkScript() },
            1.0f to { createBlinkScript() },
            1.0f to { createYawnScript() },
            1.0f to { createHopScript() },
            1.0f to { createDrinkScript() },
            1.0f to { createSnoreScript() },
            1.0f to { createLaughScript() },
            1.0f to { createScratchScript() },
            1.0f to { createRestScript() },
            (if (!needs.wantsCoffee) 0.1f else 9.0f) to { createCoughScript() },
            1.0f to { createHorseScriptEntry() },
            1.0f to { createPokeScript() },
            100.0f to { createChickenScriptEntry() },
            1.0f to { createSeasonalDefaultScript() },
            1.0f to { createShoutScript() },
            1.0f to { createBookScript() },
            1.0f to { createGuitarScript() },
            1.0f to { createBalalaykaScript() }
        )
        return WeightedPicker(
            choices
        ).pick().invoke()
    }

    private fun createSpeakScript(): GrandpaScript = ChoreScene(1)

    private fun createFaceLeftScript(): GrandpaScript = StandScene(false)

    private fun createFaceRightScript(): GrandpaScript = StandScene(true)

    private fun createStandScript(): GrandpaScript = RoutineAnimScene()

    private fun createSitScript(): GrandpaScript = BasketScene()

    private fun createDigScript(): GrandpaScript = GrandpaDiggingScene()

    private fun createWaveScript(): GrandpaScript = StretchScene()

    private fun createSmileScript(): GrandpaScript = SmileScene()

    private fun createNodScript(): GrandpaScript = LeafRakeScene()

    private fun createTalkScript(): GrandpaScript = GrandpaBenchScene(0)

    private fun createBlinkScript(): GrandpaScript = WaterScene()

    private fun createYawnScript(): GrandpaScript = GrandpaAppleTree()

    private fun createHopScript(): GrandpaScript = MowerScene()

    /**
     * Variant comes from the seeded randomSource, not the global Random used elsewhere.
     */
    private fun createDrinkScript(): GrandpaScript = ArtistScene(randomSource.nextInt(2))

    private fun createSnoreScript(): GrandpaScript = PigSleddingScene()

    private fun createLaughScript(): GrandpaScript = StandAroundScene()

    private fun createScratchScript(): GrandpaScript = ShoveScene()

    private fun createRestScript(): GrandpaScript = RestScene()

    private fun createCoughScript(): GrandpaScript = CoffeeScene()

    private fun createHorseScriptEntry(): GrandpaScript? = createHorseScript()

    private fun createPokeScript(): GrandpaScript = PokeScene()

    private fun createChickenScriptEntry(): GrandpaScript? = createChickenScript()

    private fun createSeasonalDefaultScript(): GrandpaScript? = createSeasonalScript()

    private fun createShoutScript(): GrandpaScript = ChoreScene(2)

    private fun createBookScript(): GrandpaScript = GrandpaBenchScene(3)

    private fun createGuitarScript(): GrandpaScript = GrandpaBenchScene(1)

    private fun createBalalaykaScript(): GrandpaScript = GrandpaBenchScene(2)

    private fun createIdleScript(): GrandpaScript = ChoreScene(0)

    private fun addHoleEvents() {
        val stateData = spineObject.stateData
        stateData.addEvent("diging/hole_shovel", 30, "snd_" + "ru/hoo")
        stateData.addEvent("diging/hole_shovel", 60, "snd_" + "ru/hoo")
    }

    /**
     * Nine cycle starts, each given events at +20 and +50, which makes 18 events in all. For
     * example, start 70 yields events at 90 and 120.
     */
    private fun addDigHoleEvents() {
        val stateData = spineObject.stateData
        for (frame in arrayOf(
            0,
            70,
            144,
            214,
            286,
            363,
            438,
            525,
            615
        )) {
            stateData.addEvent("diging/dig_hole", frame + 20, "snd_spade_tick")
            stateData.addEvent("diging/dig_hole", frame + 50, "snd_ground_drop")
        }
    }

    /**
     * Counts birds per key and keeps the most common key. maxByOrNull returns the first maximum,
     * and the LinkedHashMap keeps insertion order, so ties go to the key seen first. Key 25 gives
     * RoutineScene(1), any other key gives BenchChickenFeedScene, and an empty flock gives null.
     */
    private fun createChickenScript(): GrandpaState? {
        if (!isChickenReady()) {
            return null
        }
        val map = LinkedHashMap<Int, Int>()
        village.poultry
            .forEachBird {
                incrementCount(map, it)
            }
        return map.entries
            .maxByOrNull {
                it.value
            }?.let {
                if (it.key == 25) {
                    RoutineScene(1)
                } else {
                    BenchChickenFeedScene()
                }
            }
    }

    /**
     * The first sighting of a key stores 1 and later ones add 1, so keys [3, 3, 7] give {3=2,
     * 7=1}.
     */
    private fun incrementCount(map: MutableMap<Int, Int>, it: CountedItem) {
        map[it.key()] =
            map[it.key()]?.plus(1) ?: 1
    }

    /**
     * Called once the skeleton is loaded, so stateData and the skeleton exist here. Events are
     * registered before the actor is placed. The "holiday" skin set here is the initial look
     * before doSkinSetup picks the final one.
     */
    override fun doSpineLoaded() {
        val stateData = spineObject.stateData
        stateData.addEvent("woodcutter/choop_wood", 160, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail", 99, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
        stateData.addEvent("mini_scene/kick_the_apple_tree", 13, "snd")
        stateData.addEvent("mini_scene/kick_the_winter_tree", 15, "snd")
        stateData.addEvent("apple/shake_apple_tree", 16, "snd")
        stateData.addEvent("apple/shake_apple_tree", 39, "snd")
        stateData.addEvent("apple/shake_apple_tree", 62, "snd")
        stateData.addEvent("apple/shake_apple_tree", 82, "snd")
        stateData.addEvent("apple/shake_apple_tree_mega", 30, "snd")
        stateData.addEvent("dog/whistle", 15, "snd")
        stateData.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")
        addPattyCakeEvents()
        addDigSounds()
        addDigHoleEvents()
        addShovelEvents()
        addHoleEvents()
        spineObject.skeleton.setSkin("holiday")
        spineObject.setSlotColorTransform("hat", ColorTransforms.tint(0.0f))
        spineObject.setSlotColorTransform("hat_1", ColorTransforms.tint(0.0f))
        spineObject.setSlotColorTransform("wite", ColorTransforms.tint(0.0f))
        spineObject.setAttachmentColor("fx_0003_glare_1", village.glareColor)
        refreshAppearance()
        village.placeActor(this, villageLandscape.grandpaSpot)
    }

    /**
     * A skin is chosen only when skinName is null, so it survives later setups. Winter gives
     * "winter_american" on WEST and "winter2" elsewhere. Outside winter, WEST gives "american";
     * elsewhere the override, or a random pick of "holiday" or "normal", is used.
     */
    override fun doSkinSetup() {
        val side = villageLandscape.region.side
        setWalkScale(1.3f)
        if (skinName == null) {
            val s: String
            if (landscape.context.season.id == "winter") {
                if (side == Side.WEST) {
                    s = "winter_american"
                } else {
                    s = "winter2"
                }
            } else if (side == Side.WEST) {
                s = "american"
            } else {
                s = skinOverride ?: listOf("holiday", "normal").random()
            }
            skinName = s
        }
        skinVariants[0] = ""
        val skeleton = spineObject.skeleton
        val skin = checkNotNull(skinName)
        skeleton.setSkin(skin)
        // Resetting to the setup pose after setSkin makes the new skin's attachments show at once.
        spineObject.skeleton.setToSetupPose()
        // For example, "winter2" is in skins and passes true, while "holiday" is not and passes
        // false.
        applyClothingTint(skins.contains(skinName))
        if (isHome) {
            placeAtHome()
        }
    }

    /**
     * Needs catch up by the time spent away before the next idle choice reads them.
     */
    override fun doResume(elapsed: Float) {
        needs.advance(elapsed)
        runIdleBehaviour()
    }

    override fun getAnimationDuration(animName: String): Float {
        val duration: Float
        // "walk/end" falls back to "walk/end_left" and then "walk/end_right" when missing. The
        // second fallback is tried only if "walk/end_left" is missing too.
        if (animName == "walk/end") {
            val distance =
                MathUtils.integrate(
                    Vector2(
                        0.0f,
                        maxSpeed
                    ), Vector2(0.6f, 0.0f))
            var name = animName
            if (!spineObject.state.hasAnimation(name)) {
                name = "walk/end_left"
            }
            if (!spineObject.state.hasAnimation(name)) {
                name = "walk/end_right"
            }
            // The computed duration is scaled by 4 on top of animationDuration's result.
            duration = animationDuration(
                name,
                maxSpeed * speedScale,
                distance
            ) * 4.0f
        } else {
            duration = super.getAnimationDuration(animName)
        }
        return duration
    }

    override fun getAnimationSpeed(name: String, progress: Float): Float {
        var delta = 0.0f
        // Only this method's own curves use the clamped t; the fallback to super gets the raw
        // progress.
        val t = progress.coerceIn(0.0f, 1.0f)
        val base: Float
        when (name) {
            "walk/start" -> {
                // Start speed is maxSpeed times the square root of the inverse-lerp factor k, so k
                // = 0.25 gives half speed.
                val k = MathUtils.inverseLerp(t, 0.13333334f, 1.0f)
                base = (maxSpeed - 0.0f) * k.pow(0.5f)
            }
            "walk/end" -> {
                // The three end variants fall linearly from maxSpeed to maxSpeed·(1 − k). With k =
                // 0.5 the result is half of maxSpeed.
                val k = MathUtils.inverseLerp(t, 0.0f, 0.6f)
                base = maxSpeed
                delta = (0.0f - base) * k
            }
            "walk/end_right" -> {
                val k = MathUtils.inverseLerp(t, 0.0f, 0.6f)
                base = maxSpeed
                delta = (0.0f - base) * k
            }
            "walk/end_left" -> {
                val k = MathUtils.inverseLerp(t, 0.0f, 0.6f)
                base = maxSpeed
                delta = (0.0f - base) * k
            }
            else -> return super.getAnimationSpeed(name, progress)
        }
        return base + delta
    }

    override fun doDispose() {
        super.doDispose()
        // Removal relies on onWeatherChange being the same lambda instance that start() added.
        landscape.context.weather.onChange.remove(onWeatherChange)
    }

    /**
     * A cancelled script neither advances needs nor goes home. Any other Continuation must be a
     * GrandpaScript, or the cast throws.
     */
    override fun doScriptFinish(script: Continuation) {
        if (script.isCancelled) {
            return
        }
        needs.advance((script as GrandpaScript).elapsed)
        // Holding scripts, static mode or manual mode keeps the actor in place after a script
        // ends.
        if (!DebugFlags.holdScripts().value && !DebugFlags.staticMode && !DebugFlags.manualMode) {
            goHome()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Adding and removing both use ::onTap bound to this instance; removal relies on those
        // references being equal.
        onTap.add(::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::onTap)
    }

    override fun createHomeInBehavior(): BehaviorHost.Behavior {
        return HomeInBehavior(this)
    }

    /**
     * Does nothing unless the village enables skin cycling. On WEST, with five skins, index 4 goes
     * to 5, wraps to 0 and shows "american".
     */
    private fun onTap(event: RsMotionEvent) {
        if (!village.isSkinCycleEnabled) {
            return
        }
        skinIndex++
        val list = getSkinList()
        skinIndex %= list.size
        spineObject.skeleton.setSkin(list[skinIndex])
        spineObject.skeleton.setToSetupPose()
    }

    private fun updateNeeds() {
        needs.refresh()
    }

    /**
     * Runs the walk-in: it chooses a scene number, an animation pair and a door delay, plays both
     * tracks, then adds the pig or grandma scene for scenes 2 and 3.
     */
    class HomeInBehavior(
        private val grandpa: Grandpa,
    ) : BehaviorHost.Behavior() {
        override fun run() {
            grandpa.setDirection(1)
            val lifePart = grandpa.village
            var scene = 0
            // nextInt(4) yields 0 to 3. A hurried actor, or one where scenes are not allowed,
            // always uses scene 0.
            if (isSceneAllowed && !grandpa.isInHurry) {
                scene = Random.nextInt(4)
            }
            val doorController = lifePart.doorController
            // A village without a door actor throws here, before any animation starts.
            val doorActor = doorController.doorActor ?: throw IllegalStateException("Required value was null.")
            val worldPositionXZ = doorActor.worldPositionXZ
            // Forced animations, when set, bypass selection, but the randomly chosen scene still
            // sets the delay and side scenes.
            var animations: Pair<String, String>? = forcedAnimations
            if (animations == null) {
                animations = selectHomeInAnimation(scene)
            }
            // Scene 1 waits 3, scenes 2 and 3 wait 286/30 (about 9.53), and scene 0 waits 1.
            val doorDelay =
                when (scene) {
                    1 -> {
                        3f
                    }

                    2 -> {
                        286 / 30f
                    }

                    3 -> {
                        286 / 30f
                    }

                    else -> {
                        1f
                    }
                }
            setDoorDelay(doorDelay)
            val entry = SpineTracks.play(
                host.spine,
                0,
                animations.first,
                queued = false
            )
            val doorEntry = doorController.play(
                animations.second,
                host.timeScale
            )
            // Tracks are paired only when both calls returned an entry.
            if (entry != null && doorEntry != null) {
                host.trackPairs.add(Pair(entry, doorEntry))
            }
            when (scene) {
                2 -> {
                    val pig = lifePart.pig
                    pig.setVisible(true)
                    pig.setDirection(2)
                    pig.setFlipX(false)
                    pig.setWorldX(grandpa.worldX)
                    pig.setWorldY(grandpa.worldY)
                    // The pig stands at grandpa's x and y, one unit beyond the door's second
                    // coordinate.
                    pig.setWorldZ(worldPositionXZ.values[1] + 1.0f)
                    pig.spineObject.setPlaying(true)
                    // nextInt(3, 6) excludes 6, so the sound is pig3, pig4 or pig5. It plays
                    // 120·1000/30 = 4000 ms later.
                    val pigNumber = Random.nextInt(3, 6)
                    host.sounds.playLater(
                        120 * 1000L / 30L,
                        "pig" + pigNumber + ".ogg"
                    )
                    val doorAnimations = listOf(
                        "scene/open_door",
                        "scene/open_door2"
                    )
                    val pigEntry =
                        pig.spineObject.setAnimation(
                            0,
                            doorAnimations.random(),
                            false,
                            true
                        )
                    pigEntry.setTimeScale(host.timeScale)
                    // The pig is hidden once its door animation completes.
                    pigEntry.runOnComplete {
                        pig.setVisible(false)
                    }
                    if (entry != null) {
                        host.trackPairs.add(Pair(entry, pigEntry))
                    }
                    // A zero-time update applies the new animation's pose immediately.
                    pig.spineObject.update(0.0f)
                }
                3 -> {
                    val grandma = lifePart.grandma
                    grandma.setDirection(2)
                    grandma.runScript(
                        object : DogScript("pan") {
                            override fun doStart() {
                                // Grandma waits 4100 ms, then appears 5 units along and 1 unit
                                // beyond the door position.
                                delayFor(4100L)
                                grandma.resetPose()
                                grandma.setWorldPositionXZ(
                                    Vector2(
                                        worldPositionXZ.values[0] + 5.0f,
                                        worldPositionXZ.values[1] + 1.0f
                                    )
                                )
                                playAnimation("door_open/pan")
                                finish()
                            }
                        }
                    )
                }
            }
            doorController.setAnimation(
                "idle",
                1f,
                true
            )
        }

        /**
         * Scene variants apply only when not hurried. Scenes 2 and 3 both need
         * "home_in/scene_pig2" but differ in door animation. A missing animation falls through to
         * the default pair, while the pig or grandma side scene for that number still runs.
         */
        private fun selectHomeInAnimation(scene: Int): Pair<String, String> {
            val state = grandpa.spineObject.state
            if (!grandpa.isInHurry) {
                when (scene) {
                    1 -> {
                        if (state.hasAnimation("home_in/scene")) {
                            return Pair("home_in/scene", "open_home_in_scene")
                        }
                    }

                    2 -> {
                        if (state.hasAnimation("home_in/scene_pig2")) {
                            return Pair("home_in/scene_pig2", "open_scene_pig2")
                        }
                    }

                    3 -> {
                        if (state.hasAnimation("home_in/scene_pig2")) {
                            return Pair("home_in/scene_pig2", "open_with_pan")
                        }
                    }
                }
            }
            // "home_in/direct" is preferred when present; "home_in" is the fallback, and the door
            // animation is always "open_home_in".
            val animation = if (!state.hasAnimation("home_in/direct")) "home_in" else "home_in/direct"
            return Pair(
                animation,
                "open_home_in"
            )
        }
    }
}
