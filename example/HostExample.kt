// The host's part, as the application's landscape engine plays it: it makes the view and the
// context, creates and attaches the village, starts grandpa, runs one job and ticks the landscape
// in fixed steps of simulated time. Run with: job key=value... (see README).
package example

import app.scene.GrandpaKiteScene
import app.scene.PigPursuitScene
import app.scene.TestbedScene
import app.scene.WalkAroundHouseScene
import app.scene.WoodcutterScene
import grandma.GrandmaBenchScene
import horse.WalkerActor
import landscape.ContextDelta
import parts.HillActor
import rs.core.log
import rs.lib.mp.pixi.RsMotionEvent
import scenery.LandscapeView
import village.AnimalActorState
import village.ExitScene
import village.HillsLandscape
import village.Region
import village.VillageLandscape

fun main(args: Array<String>) {
    val job = args.firstOrNull() ?: "start"
    val opts = args.drop(1).associate { it.substringBefore("=") to it.substringAfter("=") }
    val landscape = village(opts)
    // A shot is a still: the host does not start grandpa's life for it.
    if (!job.startsWith("village_")) landscape.lifePart.grandpa.start()
    runJob(job, opts, landscape)
    play(landscape, opts)
}

/** The view and the context from the options, and the village attached to them. */
fun village(opts: Map<String, String>): VillageLandscape {
    val landscape = VillageLandscape()
    val context = landscape.context
    context.season.id = opts["season"] ?: "summer"
    val hour = opts["hour"]?.toInt() ?: 12
    context.moment.localTime = hour * 3_600_000L
    context.dayState.isDark = hour < 6 || hour >= 21
    opts["temperature"]?.let { context.weather.temperature.value = it.toFloat(); context.weather.temperature.isProvided = true }
    opts["sky"]?.let { context.weather.sky.condition.value = it }
    landscape.region = Region(if (opts["side"] == "west") Region.Side.WEST else Region.Side.EAST)
    LandscapeView(landscape)
    log("season=${context.season.id} hour=$hour")
    return landscape
}

/** Ticks in steps of 100 ms for `seconds`; rain starts at `rain`, and the job `then` runs at `at`. */
fun play(landscape: VillageLandscape, opts: Map<String, String>) {
    val step = 100L
    val rainAt = opts["rain"]?.toLong()?.times(1000)
    val thenAt = opts["at"]?.toLong()?.times(1000)
    var time = 0L
    while (time < (opts["seconds"]?.toLong() ?: 60L) * 1000) {
        if (time == rainAt) {
            landscape.context.weather.sky.precipitation.isExpected = true
            landscape.context.weather.onChange.dispatch(null)
        }
        if (time == thenAt) runJob(opts.getValue("then"), opts, landscape)
        landscape.tick(step)
        time += step
    }
}

/** One call of the host's, by name. */
fun runJob(job: String, opts: Map<String, String>, landscape: VillageLandscape) {
    val mode = opts["mode"]?.toInt() ?: 0
    val variant = opts["variant"]?.toInt() ?: 0
    val life = landscape.lifePart
    val grandpa = life.grandpa
    log("job $job")
    when (job) {
        "start" -> {}
        "yawn" -> grandpa.playYawn(mode)
        "drink" -> grandpa.playDrink(variant, mode)
        "talk" -> grandpa.playTalk(variant, mode)
        "cough" -> grandpa.playCough(mode)
        "mood" -> grandpa.playMood()
        "seasonal" -> grandpa.playSeasonal(mode)
        "scratch" -> grandpa.playScratch(mode)
        "fidget" -> grandpa.playFidget(mode)
        "hop" -> grandpa.playHop(mode)
        "nod" -> grandpa.playNod(mode)
        "poke" -> grandpa.playPoke()
        "snore" -> grandpa.playSnore(mode)
        "blink" -> grandpa.playBlink(mode)
        "animation" -> grandpa.playAnimation(opts["clip"] ?: "mini_scene/look_in_the_sky", mode)
        "laugh" -> grandpa.playLaugh(mode)
        "wave" -> grandpa.playWave(mode)
        "face" -> grandpa.playFace(variant == 1, mode)
        "need" -> grandpa.playNeedAction(mode)
        "bounce" -> grandpa.playBounce()
        "stand" -> grandpa.playStand(mode)
        "dig" -> grandpa.playDig(mode)
        "sit" -> grandpa.playSit(mode)
        "look" -> grandpa.playRandomLook(mode)
        "shout" -> grandpa.playShout(mode)
        "kite" -> grandpa.play(GrandpaKiteScene().apply { setMode(mode) })
        "woodcutter" -> grandpa.play(WoodcutterScene().apply { setMode(mode) })
        "pig_pursuit" -> grandpa.play(PigPursuitScene().apply { setMode(mode) })
        "walk_around_house" -> grandpa.play(WalkAroundHouseScene().apply { setMode(mode) })
        "testbed" -> grandpa.play(TestbedScene(grandpa.needs).apply { setMode(mode) })
        "tap" -> {
            life.isSkinCycleEnabled = true
            repeat(opts["taps"]?.toInt() ?: 1) { grandpa.onTap.dispatch(RsMotionEvent(0f, 0f)) }
        }
        "home" -> grandpa.goHome()
        "village_summer", "village_new_year" -> landscape.playShot(job)
        "summer", "autumn", "winter" -> landscape.applyTrack(job)
        "bench" -> life.playBenchScene()
        "idle" -> life.playIdleScene()
        "grandma_bench" -> life.grandma.runScript(GrandmaBenchScene())
        "cat_fight" -> life.playCatFight()
        "hills" -> for (hill in LandscapeView(HillsLandscape()).landscape.content.children.map { it as HillActor }) {
            log("hill ${hill.name} height=${-hill.worldY} flipped=${hill.flipped}")
        }
        "exit" -> life.cow.add(ExitScene())
        // The horse comes in from off the view on the side it faces and walks to point 6.
        "animal" -> life.horse.run { state = WalkerActor(6); add(AnimalActorState(this)) }
        "snow" -> {
            // The snow cover (season flag 1) turns on, or off again, and the host tells the landscape.
            val season = landscape.context.season
            season.setEnabled(1, !season.isEnabled(1))
            landscape.context.notifyChange(ContextDelta(season = true))
        }
        else -> error("unknown job $job")
    }
}
