/*
 * Builds the example village and checks states left behind by scenes and scripts: an exit hides
 * its actor, the New Year shot places grandma, visitors leave partner lists as they were, and
 * grandpa's chicken script depends on where the birds are.
 */
package village

import app.scene.BenchChickenFeedScene
import app.scene.Grandpa
import app.scene.RoutineScene
import dog.BenchDogScript
import example.runJob
import example.village
import poultry.Poultry
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class VillageStatesTest {
    @Test
    fun exitSceneEndHidesTheActorThatLeaves() {
        val life = village(mapOf("hour" to "12")).lifePart
        life.dog.add(ExitScene())
        // A single 100 ms tick is enough for the exit scene to end.
        life.landscape.tick(100)
        assertFalse(life.dog.isVisible, "the exit sequence's end removes the dog")
    }

    @Test
    fun newYearShotShowsGrandmaFacingGrandpa() {
        val landscape = village(mapOf("season" to "winter"))
        runJob("village_new_year", emptyMap(), landscape)
        val life = landscape.lifePart
        assertTrue(life.grandma.isVisible, "grandma comes out of the house for the shot")
        // The shot places grandma 80 units to the right of grandpa.
        assertEquals(life.grandpa.worldX + 80f, life.grandma.worldX)
    }

    @Test
    fun aVisitorComesOnlyToAGrandmaFreeForIt() {
        val life = village(mapOf("hour" to "12")).lifePart
        // inPair already has a partner, so the dog's visit must leave that list as it is.
        val inPair = GrandpaScript("bench").also { life.grandma.runScript(it) }
        val partner = GrandpaScript("partner")
        inPair.getPartners().add(partner)
        val dogVisit = BenchDogScript(inPair, PersonRole.GRANDMA).also { life.dog.runScript(it) }
        assertFalse(life.dog.isReady("play_dog_stick"), "the dog on its way to grandma is busy")
        // This script starts and is cancelled at once, so the cat comes to a grandma script that
        // has already ended.
        val gone = GrandpaScript("gone").apply { attachActor(life.grandma); start(); cancel() }
        val catVisit = PettingScript(gone).also { life.cat.runScript(it) }
        // 200 ticks of 100 ms give 20 s for both visits to end.
        repeat(200) { life.landscape.tick(100) }
        assertTrue(dogVisit.isFinished && catVisit.isFinished)
        assertEquals(listOf(partner), inPair.getPartners())
        assertTrue(gone.getPartners().isEmpty())
    }

    @Test
    fun grandpaFeedsTheChickensOnceTheyHaveLeftTheirYard() {
        val life = village(mapOf("hour" to "12")).lifePart
        // createChickenScript is private, so it is called through reflection on grandpa.
        val pick = Grandpa::class.java.getDeclaredMethod("createChickenScript").apply { isAccessible = true }
        // At first, while the birds are still in their yard, grandpa gets a RoutineScene.
        assertIs<RoutineScene>(pick.invoke(life.grandpa))
        // Each bird rests 20 to 60 s, then walks to another point of the backyard lane.
        val atHome = { var n = 0; life.poultry.forEachBird { if (it.point == Poultry.HOME) n++ }; n > 0 }
        // Up to 6000 ticks of 100 ms (600 s), checked after each tick, until no bird is left at
        // HOME.
        assertTrue((1..6000).any { life.landscape.tick(100); !atHome() }, "the birds never all leave their yard")
        assertIs<BenchChickenFeedScene>(pick.invoke(life.grandpa))
    }
}
