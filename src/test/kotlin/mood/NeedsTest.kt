/*
 * Drives Needs for a fresh village view and checks stage, mood drift, tiredness, mood state and
 * the coffee wish. advance takes seconds, and the weather and darkness come from the landscape
 * context.
 */
package mood

import scenery.LandscapeView
import village.VillageLandscape
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class NeedsTest {
    private val view = LandscapeView(VillageLandscape())
    private val context = view.landscape.context
    private val needs = Needs(view)

    @Test
    fun advanceSetsStageOneAndDriftsMoodTowardHalf() {
        assertEquals(0, needs.stage)
        needs.mood = 0.9f
        // 0.01 a minute.
        needs.advance(600f)
        assertEquals(1, needs.stage)
        assertEquals(0.8f, needs.mood, 1e-4f)
        // 36,000 s is 600 minutes, far more than the 0.3 gap, so the mood stops at 0.5 and does
        // not pass it; from 0.2 it rises to the same value.
        needs.advance(36_000f)
        assertEquals(0.5f, needs.mood)
        needs.mood = 0.2f
        needs.advance(36_000f)
        assertEquals(0.5f, needs.mood)
    }

    @Test
    fun tiredAfterThreeHoursAwakeOrInTheDark() {
        // This is 60 s short of three hours awake.
        needs.advance(3 * 3600f - 60f)
        assertFalse(needs.isTired)
        context.dayState.isDark = true
        assertTrue(needs.isTired)
        context.dayState.isDark = false
        // Another 120 s crosses three hours by 60 s, now in daylight.
        needs.advance(120f)
        assertTrue(needs.isTired)
    }

    @Test
    fun moodStateThresholds() {
        // 0.7 and 0.3 themselves already count as states 1 and 2; values between them give 0.
        for ((mood, state) in listOf(0.7f to 1, 0.69f to 0, 0.31f to 0, 0.3f to 2)) {
            needs.mood = mood
            assertEquals(state, needs.moodState, "mood $mood")
        }
    }

    @Test
    fun wantsCoffeeAfterRefreshWhenColdOrTired() {
        context.weather.temperature.apply { value = 20f; isProvided = true }
        needs.refresh()
        assertFalse(needs.wantsCoffee)
        // Only refresh reads the weather.
        context.weather.temperature.value = 4f
        assertFalse(needs.wantsCoffee)
        needs.refresh()
        assertTrue(needs.wantsCoffee)
        context.weather.temperature.value = 20f
        // At 20 °C, darkness alone is enough for coffee once refresh runs.
        context.dayState.isDark = true
        needs.refresh()
        assertTrue(needs.wantsCoffee)
    }
}
