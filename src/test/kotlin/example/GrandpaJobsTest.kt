/*
 * Runs each grandpa job of the host example as a timed trace and checks, by ordered wildcard
 * patterns on the trace's lines, the scripts, clips, sounds, props and events it must show. Most
 * jobs end the same way: grandpa's home_in clip, the door's open_home_in clip, and the script
 * finishing with grandpa at (240.0, 320.0), built by the three shared values below. Checks that
 * need a place or a time take the index that assertInOrder returns, which these tests use as the
 * last matched line, and parse that line or ask the trace for its time in seconds.
 */
package example

import app.scene.ArtistScene
import org.junit.jupiter.api.DynamicTest.dynamicTest
import org.junit.jupiter.api.TestFactory
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** One test per grandpa job of the host example: the job's result as the trace shows it. */
class GrandpaJobsTest {
    private val homeIn = "clip grandpa track=0 home_in loop=false"
    private val doorOpens = "clip door track=0 open_home_in loop=false"
    /**
     * A script name of * matches any script, as the start test needs when the pick is not known
     * ahead.
     */
    private fun atDoor(script: String) = "script finish $script grandpa at (240.0, 320.0)"

    @Test
    fun startPicksAScriptAndLaterGoesInAtTheDoor() {
        val t = runJobTrace("start", "seconds=300", startGrandpa = true)
        // The first script's name is left open; it must start within the first 10 s.
        val first = t.find("script start * grandpa")
        assertTrue(first >= 0 && t.time(first) < 10, "no script picked at the start:\n$t")
        // from = first keeps lines before the pick from matching the going-in tail.
        t.assertInOrder(homeIn, doorOpens, atDoor("*"), from = first)
    }

    @Test
    fun yawnKicksAndShakesTheAppleTreeAndCollectsApples() {
        runJobTrace("yawn", "seconds=40").assertInOrder(
            "script start grandpa_apple_tree grandpa", "event tree_shake from grandpa_apple_tree",
            "clip grandpa track=0 mini_scene/kick_the_apple_tree loop=false", "sound kick.ogg",
            "clip grandpa track=0 apple/collection loop=false", homeIn, doorOpens, atDoor("grandpa_apple_tree"),
        )
    }

    @Test
    fun drinkPaintsTheSummerTreeAndGoesInAtTheDoor() {
        // Variant 0 is the summer tree; here the door plays artist/home_in instead of
        // open_home_in, so doorOpens is not asserted.
        runJobTrace("drink", "variant=0", "seconds=20").assertInOrder(
            "script start grandpa_artist grandpa", "clip grandpa track=0 artist/start loop=false",
            "clip grandpa track=0 artist/summer_tree/finish loop=false",
            "clip grandpa track=0 artist/summer_tree/home_in loop=false", "clip door track=0 artist/home_in loop=false",
            atDoor("grandpa_artist"),
        )
    }

    /** Bench modes: what the stay plays, the clip that ends it, and how long he stays. */
    @TestFactory
    fun talkSitsOnTheBenchInEachMode() = listOf(
        Triple(listOf(), "bench/bench_sleep_finish", 180),
        Triple(listOf("guitar/guitar_start", "sound village_guitar_loop.ogg loop=true"), "guitar/guitar_finish", 180),
        Triple(listOf("balalayika/balalayka_start", "sound balalaika.ogg loop=true"), "balalayika/balalayka_finish", 30),
        Triple(listOf("reading/book_start", "reading/book_idle"), "reading/book_finish", 180),
    ).mapIndexed { mode, (plays, end, stay) ->
        dynamicTest("talk variant=$mode") {
            // Twenty seconds past the stay leaves room for the finish clip and the walk in; mode 2
            // stays 30 s and runs 50 s.
            val t = runJobTrace("talk", "variant=$mode", "seconds=${stay + 20}")
            // Sound lines stay as given and every other entry becomes a grandpa clip on track 0,
            // so mode 0 checks bench_sit and then bench_sleep_finish.
            val clips = (plays + end).map { if (it.startsWith("sound")) it else "clip grandpa track=0 $it loop=false" }
            val i = t.assertInOrder(
                "script start grandpa_bench grandpa", "event grandpa_bench from grandpa_bench",
                "clip grandpa track=0 bench/bench_sit loop=false", *clips.toTypedArray(),
                homeIn, doorOpens, atDoor("grandpa_bench"),
            )
            // i is the finish line at the door, so he must reach it between the stay and 10 s past
            // it: 180 to 190 s for the guitar, 30 to 40 s for the balalaika.
            assertTrue(t.time(i) in stay.toDouble()..stay + 10.0, "left at ${t.time(i)} s:\n$t")
        }
    }

    @Test
    fun coughDrinksCoffeeOnTheBenchAndTakesTheCupIn() {
        // The cup is attached at the start and again before going in, then detached at the door;
        // the cup plays its own walk clip on track 1.
        runJobTrace("cough", "seconds=200").assertInOrder(
            "script start grandpa_coffee grandpa", "prop attach grandpa cup_of_coffee",
            "event grandpa_coffee from grandpa_coffee", "clip cup_of_coffee track=1 idle_walk loop=true",
            "clip grandpa track=0 bench/bench_sit loop=false",
            "clip grandpa track=0 coffee/idle_sniff loop=false", "prop attach grandpa cup_of_coffee", homeIn, doorOpens,
            "prop detach grandpa cup_of_coffee", atDoor("grandpa_coffee"),
        )
    }

    @Test
    fun moodSitsOnTheBenchForTwoMinutes() {
        val t = runJobTrace("mood", "seconds=140")
        val i = t.assertInOrder(
            "script start grandpa_routine grandpa", "clip grandpa track=0 bench/bench_sit loop=false",
            homeIn, doorOpens, atDoor("grandpa_routine"),
        )
        // The finish at the door comes after 120 s, so the bench stay is over two minutes within
        // the 140 s run.
        assertTrue(t.time(i) > 120, "left early:\n$t")
    }

    @Test
    fun seasonalFishesOnAfterTheCatsVisitAndEndsAtHome() {
        // The cat's interaction_request must come between fishing_start and fishing_cat_busted.
        runJobTrace("seasonal", "seconds=240").assertInOrder(
            "script start grandpa_fishing grandpa", "event fishing", "clip grandpa track=0 fishing_start loop=false",
            "event interaction_request from cat", "clip grandpa track=0 fishing_cat_busted loop=false",
            "clip grandpa track=0 fishing_finish loop=false", homeIn, doorOpens, atDoor("grandpa_fishing"),
        )
    }

    /**
     * grandma_bench is the second job, given through then= and at=; her response with value 1
     * comes after the cat's request, and grandpa's busted clip still plays after it.
     */
    @Test
    fun theFishingCatTakesTheFishersAnswerWhileGrandmaAnswersToo() {
        // Grandma sits down after the fishing starts, so her answer to the cat comes after his.
        runJobTrace("seasonal", "then=grandma_bench", "at=1", "seconds=60").assertInOrder(
            "script start grandma_bench grandma", "event interaction_request from cat",
            "event interaction_response from grandma_bench value=1", "clip grandpa track=0 fishing_cat_busted loop=false",
        )
    }

    @Test
    fun drinkPaintsTheMonaLisaWithGrandmaOnTheBenchOnce() {
        // Her clips last 5 s each (frame 150), so her side of the pair outlasts his walk to the easel.
        val t = runJobTrace("grandma_bench", "then=drink", "at=4", "variant=1", "seconds=60") { landscape ->
            val data = landscape.lifePart.grandma.spineObject.stateData
            // The events go on grandma's skeleton data in the setup lambda, before the trace runs.
            listOf("monalisa/start", "monalisa/idle", "monalisa/reaction").forEach { data.addEvent(it, 150, "end") }
        }
        // The first six paint clips of ArtistScene's list, indices 0 to 5, must each play in
        // order.
        val paints = (0..5).map { "clip grandpa track=0 ${ArtistScene.getMonalisaPaintAnims()[it]} loop=false" }
        val i = t.assertInOrder(
            "script start grandpa_artist grandpa", "clip grandpa track=0 artist/monalisa/start loop=false",
            *paints.toTypedArray(), "clip grandpa track=0 artist/monalisa/home_in loop=false", atDoor("grandpa_artist"),
        )
        // The start clip appears once, so the pair with grandma began only once.
        assertEquals(1, t.messages.count { it == "clip grandpa track=0 artist/monalisa/start loop=false" }, "$t")
        // Searching from the finish at the door onward, no further paint clip may appear.
        assertTrue(t.find("clip grandpa track=0 artist/monalisa/paint*", i) < 0, "painted on after the pair:\n$t")
        // Grandma's bench script must not finish within the 60 s run.
        assertTrue(!t.has("script finish grandma_bench*"), "grandma left the bench:\n$t")
    }

    /** The mini-scenes: job to (script, clip); each plays its clip and goes in at the door. */
    @TestFactory
    fun miniScenesPlayTheirClipAndGoIn() = listOf(
        "scratch" to ("grandpa_shove" to "scratch_head"), "fidget" to ("grandpa_fidget" to "fidget"),
        "nod" to ("grandpa_leaf_rake" to "leaf_rake"), "poke" to ("grandpa_poke" to "poke"),
        "blink" to ("grandpa_water" to "water"), "laugh" to ("grandpa_stand_around" to "stand_around"),
        "wave" to ("grandpa_stretch" to "stretch"), "need" to ("grandpa_pot" to "pot"),
        "bounce" to ("grandpa_bounce" to "bounce"), "stand" to ("grandpa_routine_anim" to "routine"),
        "look" to ("grandpa_chore" to "*"), "shout" to ("grandpa_chore" to "shout"),
        "animation" to ("grandpa_animation" to "look_in_the_sky"), "face" to ("grandpa_stand" to "stand"),
    ).map { (job, expected) ->
        dynamicTest(job) {
            val (script, clip) = expected
            // Every job gets the same clip= option; the animation job is the one whose expected
            // clip is that clip.
            val t = runJobTrace(job, "clip=mini_scene/look_in_the_sky", "seconds=15")
            val i = t.assertInOrder("script start $script grandpa", "clip grandpa track=0 mini_scene/$clip loop=false")
            // Splitting on '/' and ' ' makes piece 4 the clip name; "clip grandpa track=0
            // mini_scene/speak loop=false" gives speak.
            if (job == "look") assertTrue(t.messages[i].split('/', ' ')[4] in setOf("idle", "speak", "shout"), "$t")
            t.assertInOrder(homeIn, doorOpens, atDoor(script), from = i)
        }
    }

    @Test
    fun hopMowsForThreeMinutesAndWheelsTheMowerHome() {
        // The mower is attached and detached before mowing, attached again to wheel it home, and
        // detached at the door.
        runJobTrace("hop", "seconds=200").assertInOrder(
            "script start grandpa_mow grandpa", "prop attach grandpa mower", "prop detach grandpa mower",
            "clip grandpa track=0 mow/mow_start2 loop=false", "clip grandpa track=0 mow/mow loop=true",
            "clip grandpa track=0 mow/mow_finish2 loop=false", "prop attach grandpa mower", homeIn, doorOpens,
            "prop detach grandpa mower", atDoor("grandpa_mow"),
        )
    }

    /** The one-in-five intro: he goes back in for what he forgot and comes out through the door again. */
    @TestFactory
    fun theIntroGoesInForTheForgottenThingAndComesOutAgain() =
        listOf("dig" to "diging/dig_start2", "hop" to "mow/mow_start2").map { (job, work) ->
            dynamicTest(job) {
                val forgot = "clip grandpa track=0 mini_scene/forgot_something loop=false"
                // The forgot clip is runUntil's target; after it come home_in, home_out, and then
                // the job's first work clip.
                runUntil(forgot, job, "seconds=30").assertInOrder(
                    forgot, homeIn, "clip grandpa track=0 home_out loop=false", "clip grandpa track=0 $work loop=false",
                )
            }
        }

    @Test
    fun snorePullsTheSledThenGoesHome() {
        // Unlike most jobs, the sledding script finishes at any spot, and go_home then takes him
        // in at the door.
        runJobTrace("snore", "seconds=40").assertInOrder(
            "script start grandpa_pig_sledding grandpa", "prop attach grandpa sled",
            "clip grandpa track=1 sled/walk loop=true", "prop detach grandpa sled",
            "script finish grandpa_pig_sledding grandpa at (*, *)", "script start go_home grandpa",
            homeIn, doorOpens, atDoor("go_home"),
        )
    }

    @Test
    fun digDigsWithTheShovelAndGoesInAtTheDoor() {
        val t = runJobTrace("dig", "seconds=220")
        val i = t.assertInOrder(
            "script start grandpa_digging grandpa", "prop attach grandpa shovel",
            "clip grandpa track=0 diging/dig_start2 loop=false", "sound spade_tick.ogg", homeIn, doorOpens,
            "script finish grandpa_digging grandpa at (*, 320.0)",
        )
        // x is read from between '(' and ',' and must be within 2 of 240; the pattern already
        // fixes z at 320.0.
        assertTrue(abs(t.messages[i].substringAfter("(").substringBefore(",").toFloat() - 240f) <= 2f, "$t")
    }

    /** Mode 1 starts at the dig site: point 36 (620, 420), or past point 20 at (619, 380). */
    @Test
    fun digInModeOneDigsAtTheDigSite() {
        // The home job starts at second 1 while he digs, so the dig finishes as cancelled where
        // mode 1 put him.
        val t = runJobTrace("dig", "mode=1", "then=home", "at=1", "seconds=2")
        val i = t.assertInOrder("clip grandpa track=0 diging/dig_start2 loop=false",
            "script finish grandpa_digging cancelled grandpa at (*, *)")
        // Takes x and z from "(x, z)"; (619.0, 380.0) passes, since |619 - 620| < 20 and 380 is
        // one of the two depths.
        val (x, z) = t.messages[i].substringAfter("(").substringBefore(")").split(", ").map { it.toFloat() }
        assertTrue(abs(x - 620f) < 20f && z in listOf(420f, 380f), "$t")
    }

    @Test
    fun sitPicksMushroomsWithTheBasket() {
        runJobTrace("sit", "seconds=140").assertInOrder(
            "script start grandpa_mushrooms grandpa", "prop attach grandpa basket",
            "clip grandpa track=0 pluck_the_mushroom/* loop=false", homeIn, doorOpens,
            "prop detach grandpa basket", atDoor("grandpa_mushrooms"),
        )
    }

    @Test
    fun kiteFliesTheKiteRunningAndRollsItUp() {
        // The run clip loops on track 1 while stand loops on track 0.
        runJobTrace("kite", "seconds=50").assertInOrder(
            "script start grandpa_kite grandpa", "clip grandpa track=0 stand loop=true",
            "clip grandpa track=1 run loop=true", "clip grandpa track=0 stand loop=true",
            homeIn, doorOpens, atDoor("grandpa_kite"),
        )
    }

    @Test
    fun woodcutterChopsAndCarriesTheFirewoodIn() {
        runJobTrace("woodcutter", "seconds=120").assertInOrder(
            "script start grandpa_woodcutter grandpa", "clip grandpa track=0 woodcutter/choop_wood_start loop=false",
            "sound chop*.ogg", "clip grandpa track=0 woodcutter/choop_wood_finish loop=false",
            "clip grandpa track=0 woodcutter/choop_wood_collect loop=false", "prop attach grandpa firewood",
            homeIn, doorOpens, "prop detach grandpa firewood", atDoor("grandpa_woodcutter"),
        )
    }

    @Test
    fun pigPursuitChasesTheRunningPigThenGoesHome() {
        // As with sledding, the chase finishes away from the door, and go_home follows.
        runJobTrace("pig_pursuit", "seconds=40").assertInOrder(
            "script start grandpa_pig_pursuit grandpa", "clip pig track=0 run loop=true",
            "clip grandpa track=1 run loop=true", "sound pig*.ogg",
            "script finish grandpa_pig_pursuit grandpa at (*, *)", "script start go_home grandpa",
            homeIn, doorOpens, atDoor("go_home"),
        )
    }

    @Test
    fun walkAroundHouseTurnsBehindTheHouseAndBackForever() {
        val t = runJobTrace("walk_around_house", "seconds=110")
        val turns = listOf("0_to_from_45", "from_45_to_from_90", "from_90_to_from_45", "from_45_to_0",
            "0_to_45", "45_to_90", "90_to_45", "45_to_0")
        t.assertInOrder("script start grandpa_walk_around_house grandpa",
            *turns.map { "clip grandpa track=0 walk/$it loop=false" }.toTypedArray())
        // The eight turn clips play in order within 110 s, and the script never finishes.
        assertTrue(t.messages.none { it.startsWith("script finish grandpa_walk_around_house") }, "$t")
    }

    @Test
    fun testbedGoesIntoItsIdleAndHoldsGrandpa() {
        val t = runJobTrace("testbed", "seconds=60")
        t.assertInOrder("script start grandpa_testbed grandpa", homeIn)
        // Exactly one grandpa script start in the whole trace, so the testbed holds him and
        // nothing follows it.
        assertEquals(1, t.messages.count { it.matches(Regex("script start \\S+ grandpa")) }, "$t")
        assertTrue(t.messages.none { it.startsWith("script finish grandpa_testbed") }, "$t")
    }

    @Test
    fun tapCyclesTheSkinsInOrder() {
        val t = runJobTrace("tap", "taps=6", "seconds=1")
        // Only skin lines after the job tap line count, so skins set before the taps are left out;
        // six taps give six skins.
        val skins = t.messages.drop(t.find("job tap")).filter { it.startsWith("skin grandpa ") }
        assertEquals(listOf("naked_flowers", "naked_gray", "naked_strip", "normal", "winter", "holiday"),
            skins.map { it.substringAfterLast(' ') })
    }

    @Test
    fun homeWalksToTheDoorAndGoesIn() {
        runJobTrace("home", "seconds=15").assertInOrder(
            "script start go_home grandpa", "clip grandpa track=1 walk/0 loop=true", homeIn, doorOpens,
            atDoor("go_home"),
        )
    }

    /** The home-in scene is one of four at random; in one grandma comes to the door with the pan. */
    @Test
    fun homeSometimesBringsGrandmaToTheDoorWithThePan() {
        val pan = "clip grandma track=0 door_open/pan loop=false"
        // The pan clip is runUntil's target, since only one of the four home-in scenes brings
        // grandma to the door.
        runUntil(pan, "home", "seconds=15")
            .assertInOrder("script start go_home grandpa", homeIn, "script start pan grandma", pan)
    }

    @Test
    fun rainEndsTheBenchSceneAndGrandpaRunsIn() {
        // With rain given at 20 s, the rain event must end mode 0's 180 s bench stay.
        val t = runJobTrace("talk", "variant=0", "rain=20", "seconds=40")
        val i = t.assertInOrder("script start grandpa_bench grandpa", "clip grandpa track=0 bench/bench_sit loop=false",
            "event rain", "clip grandpa track=1 run loop=true", homeIn, doorOpens, atDoor("grandpa_bench"))
        // Reaching the door before 30 s means the rain, not the stay, ended the scene.
        assertTrue(t.time(i) < 30, "not ended by the rain:\n$t")
    }
}
