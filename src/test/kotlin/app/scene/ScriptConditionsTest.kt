package app.scene

import landscape.Weather
import scenery.LandscapeView
import village.DataMapProvider
import village.GrandpaScript
import village.VillageLandscape
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ScriptConditionsTest {
    private fun village(season: String = "summer", weather: Weather.() -> Unit = {}): VillageLandscape {
        val landscape = VillageLandscape()
        landscape.context.season.id = season
        landscape.context.moment.localTime = 12 * 3_600_000L
        landscape.context.weather.weather()
        LandscapeView(landscape)
        return landscape
    }

    /** The script grandpa runs when he starts; no dog or bench scene can come first. */
    private fun firstScript(season: String = "summer", weather: Weather.() -> Unit = {}): String {
        val life = village(season, weather).lifePart
        life.grandma.isVisible = true
        life.dog.startEvent("busy")
        life.grandpa.start()
        return (life.grandpa.script as GrandpaScript).id
    }

    @Test
    fun firstPickRunsOnlyWhenSeasonAndTemperaturesAllowIt() {
        // His first pick is the routine: every season, air -40..45 °C, felt -45..50 °C, any sky.
        // A pick that may not run leaves him nothing to do but go home.
        val routine = "grandpa_routine"
        val home = "go_home"
        assertEquals(routine, firstScript("winter"))
        assertEquals(home, firstScript("monsoon"))
        assertEquals(routine, firstScript { temperature.apply { value = 45f; isProvided = true } })
        assertEquals(home, firstScript { temperature.apply { value = 45.5f; isProvided = true } })
        // A temperature the host has not given passes.
        assertEquals(routine, firstScript { temperature.value = 100f })
        assertEquals(home, firstScript {
            temperature.apply { value = 20f; isProvided = true }
            apparent.temperature.apply { value = 50.5f; isProvided = true }
        })
        assertEquals(routine, firstScript { sky.condition.value = "fog" })
    }

    @Test
    fun everyScriptGrandpaPicksHasAConditionsRow() {
        val horse = village().lifePart.horse
        val picks = listOf(
            ChoreScene(0), StandScene(false), RoutineAnimScene(), BasketScene(), GrandpaDiggingScene(),
            StretchScene(), SmileScene(), LeafRakeScene(), GrandpaBenchScene(0), WaterScene(),
            GrandpaAppleTree(), MowerScene(), ArtistScene(0), PigSleddingScene(), StandAroundScene(),
            ShoveScene(), RestScene(), CoffeeScene(), PokeScene(), RoutineScene(0), BenchChickenFeedScene(),
            FishingScene(), WinterScene(), horse.createScript(true)!!,
        )
        val rows = DataMapProvider.load()
        assertEquals(emptyList(), picks.map { it.id }.filter { it !in rows })
        // Hours a-b are inclusive; an empty sky field is an empty list.
        val bench = rows.getValue("grandpa_bench")
        assertTrue(7 in bench.hours && 21 in bench.hours && 22 !in bench.hours)
        assertTrue(bench.skyConditions.isEmpty())
        assertEquals(setOf("clear", "partlyCloudy"), rows.getValue("grandpa_artist").skyConditions)
    }
}
