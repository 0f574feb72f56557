package example

import village.HillHeights
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import village.Cat
import village.VillageLifePart

/** One test per village job of the host example (shots, tracks, pair scenes). */
class VillageJobsTest {
    private val winter = arrayOf("season=winter", "temperature=-5")

    /** A shot is a still: its clips are set once at the job and nothing plays on afterwards. */
    private fun assertFrozenShot(job: String, expected: List<String>, vararg options: String) {
        val t = runJobTrace(job, *options, "seconds=10")
        val after = t.lines.drop(t.find("job $job") + 1)
        assertEquals(expected, after.map { it.substringAfter(' ') }, "$t")
        assertTrue(after.all { it.startsWith("0.000 ") }, "$t")
    }

    @Test
    fun villageSummerShotFreezesTheBenchAndTheAnimals() = assertFrozenShot(
        "village_summer", listOf(
            "clip grandpa track=0 bench/bench_sleep_start loop=false", "clip grandma track=0 bench/idle loop=false",
            "clip dog track=0 idle/lie_default loop=false", "clip cat track=0 idle/tree_idle loop=false",
            "clip cow track=0 pasture/default_head_pinching_grass loop=false",
        ),
    )

    @Test
    fun villageNewYearShotFreezesBothInWinterClothes() = assertFrozenShot(
        "village_new_year", listOf(
            "skin grandpa winter2", "clip grandpa track=0 patty_cake/confused loop=false",
            "skin grandma winter", "clip grandma track=0 patty_cake/confused loop=false",
            "clip dog track=0 idle/howls loop=false", "clip cat track=0 sit/sit_lick_front_start loop=false",
        ), *winter,
    )

    private fun assertTrackStarts(job: String, scripts: List<String>, vararg options: String): Trace {
        val t = runJobTrace(job, "seconds=10", *options)
        val i = t.find("job $job")
        for (s in scripts) assertTrue(t.find("script start $s", i) >= 0, "no '$s' started:\n$t")
        return t
    }

    @Test
    fun summerTrackStartsFishingHorseCareAndTheAnimals() {
        val t = assertTrackStarts("summer", listOf("grandpa_fishing grandpa", "horse_care grandma",
            "idle/lie_default dog", "pasture/default_head_pinching_grass cow"))
        // The golden fish: the catch comes at once, with no walk to the spot.
        t.assertInOrder("script start grandpa_fishing grandpa", "clip grandpa track=0 fishing_success loop=false")
    }

    @Test
    fun autumnTrackStartsTheLeavesTheMilkAndTheAnimals() {
        assertTrackStarts("autumn", listOf("leaves/autumn/1 grandpa", "instant_milk grandma", "idle cat", "idle dog"))
            .assertInOrder("clip grandpa track=0 leaves/autumn/1 loop=true")
    }

    @Test
    fun winterTrackRunsThroughAndJumpsAfterTheTimer() {
        val t = assertTrackStarts("winter", listOf("run_through grandpa", "howl dog", "lie/idle cat", "far_walk horse"),
            *winter, "seconds=12")
        val i = t.assertInOrder("script start run_through grandpa", "script start jump grandpa", "clip grandpa track=0 jump loop=false")
        assertEquals(2.7, t.time(i), 0.05)
        // After the jump he runs on from where he is to the far edge (viewport 1280 + 100).
        t.assertInOrder("script start run_through grandpa", "script finish run_through grandpa at (1380.0, *)", from = i)
    }

    @Test
    fun benchSeatsBothAndGrandmaDozesOffBesideHim() {
        val t = runJobTrace("bench", "seconds=200")
        // She stays on after the doze and goes in at the door; grandpa's pan scene may call her there first.
        t.assertInOrder(
            "script start grandma_bench grandma", "clip grandma track=0 bench/idle loop=false",
            "event interaction_response from grandpa_bench value=1", "clip grandma track=0 bench/sleep_start loop=false",
            "clip grandma track=0 bench/sleep_finish loop=false", "clip grandma track=0 home_in loop=false",
            "script finish * grandma at (240.0, 320.0)",
        )
        t.assertInOrder(
            "script start grandpa_bench grandpa", "clip grandpa track=0 bench/bench_sit loop=false",
            "clip grandpa track=0 home_in loop=false", "clip door track=0 open_home_in loop=false",
            "script finish grandpa_bench grandpa at (240.0, 320.0)",
        )
    }

    @Test
    fun idleSnowballGameTakesTurnsAndGrandpaComesOutAgain() {
        // Either ending (grandpa goes in, or quits and is made anew at home) has him come out later.
        runJobTrace("idle", *winter, "seconds=120").assertInOrder(
            "prop attach grandpa snowball", "prop attach grandma snowball", "script start go grandma",
            "script start go grandpa", "clip grandpa track=0 play_snowballs/defeat loop=false",
            "clip grandma track=0 play_snowballs/defeat loop=false", "prop detach grandma snowball",
            "clip grandpa track=0 home_out loop=false",
        )
    }

    @Test
    fun grandmaGoesInAfterTheFastExitToo() {
        // Half the games end fast: grandpa quits while she runs off and cancels her script. The
        // chance of no fast end in 40 games is 2^-40.
        val t = runUntil("script finish go cancelled grandma at (*, *)", "idle", *winter, "seconds=40", tries = 40)
        t.assertInOrder("script finish go cancelled grandma at (*, *)", "script start go_home grandma",
            "clip grandma track=0 home_in loop=false", "script finish go_home grandma at (240.0, 320.0)")
    }

    @Test
    fun catFightPlaysTheFightAndPutsTheVisitorDown() {
        var life: VillageLifePart? = null
        // After the fight the first cat plans anew and idles.
        runJobTrace("cat_fight", "seconds=10") { life = it.lifePart }.assertInOrder(
            "script start cat cat", "script start cat cat2", "clip cat track=0 scene/cats_fight/cats_fight loop=false",
            "script finish cat cancelled cat at (0.0, 300.0)", "script start cat cat",
        )
        val visitor = checkNotNull(life).content.children.single { it.name == "cat2" } as Cat
        assertEquals(250f, visitor.worldX)
        assertTrue(visitor.isVisible)
    }

    @Test
    fun grandmaBenchGetsAVisitorSheStrokesThenGoesIn() {
        val t = runJobTrace("grandma_bench", "seconds=200")
        val i = t.assertInOrder(
            "script start grandma_bench grandma", "clip grandma track=0 bench/idle loop=false",
            "event grandma_bench from grandma_bench", "script start * *",
        )
        val pet = if (t.messages[i] == "script start cat cat") "bench/cat_scene/pet_cat" else "bench/pet_dog"
        assertTrue(t.messages[i] in setOf("script start cat cat", "script start dog dog"), "$t")
        t.assertInOrder("clip grandma track=0 $pet loop=false", "clip grandma track=0 home_in loop=false",
            "script finish * grandma at (240.0, 320.0)", from = i)
    }

    @Test
    fun hillsLandscapeHasItsHillsAndFlipsAllButTheFirstTwo() {
        val expected = HillHeights.heights().mapIndexed { i, h -> "hill hill${i + 1} height=$h flipped=${i >= 2}" }
        assertEquals(expected, runJobTrace("hills", "seconds=1").messages.filter { it.startsWith("hill ") })
    }

    @Test
    fun exitEndsTheCowsExitSequenceAtOnce() {
        runJobTrace("exit", "seconds=1").assertInOrder("job exit", "script start exit cow",
            "script finish exit cow at (820.0, 100.0)")
    }

    @Test
    fun animalComesInFromOffTheViewToItsPoint() {
        val t = runJobTrace("animal", "seconds=30")
        val i = t.assertInOrder("job animal", "script start far_walk horse", "clip horse track=0 walk loop=true",
            "clip horse track=0 idle loop=true")
        // From x = -100, just off the view, to point 6 at x = 980 at 50 a second: 21.6 s of walking.
        assertEquals(21.7, t.time(i), 0.15)
    }

    @Test
    fun snowCoverPutsSnowOnThePottedTreesOutsideWinterAndTakesItOff() {
        val t = runJobTrace("snow", "season=spring", "then=snow", "at=5", "seconds=10")
        assertEquals((0..3).map { "snow on tree$it" } + (0..3).map { "snow off tree$it" },
            t.messages.filter { it.startsWith("snow ") })
        assertTrue(runJobTrace("snow", *winter, "seconds=2").messages.none { it.startsWith("snow ") })
    }
}
