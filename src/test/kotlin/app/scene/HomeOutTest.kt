/*
 * Checks that grandpa's home-out clip pair follows his mood only where the mood clips exist. With
 * none, it is the plain pair. With both grandpa clips and only the happy door clip, a high mood
 * gets both happy clips, and a low mood gets the sad grandpa clip with the plain door clip.
 */
package app.scene

import example.village
import kotlin.test.Test
import kotlin.test.assertEquals

class HomeOutTest {
    @Test
    fun homeOutFollowsTheMoodWhereTheClipsExistAndFallsBackElsewhere() {
        val life = village(mapOf("hour" to "12", "temperature" to "20")).lifePart
        val grandpa = life.grandpa
        grandpa.needs.mood = 0.8f
        assertEquals(Pair("home_out", "open_home_out"), grandpa.getHomeOutAnimations(0))
        grandpa.spineObject.stateData.addEvent("home_out/homeout_happy", 10, "step")
        grandpa.spineObject.stateData.addEvent("home_out/homeout_sad", 10, "step")
        life.doorController.doorActor!!.spineObject.stateData.addEvent("open_home_out_happy", 10, "creak")
        assertEquals(Pair("home_out/homeout_happy", "open_home_out_happy"), grandpa.getHomeOutAnimations(0))
        grandpa.needs.mood = 0.2f
        assertEquals(Pair("home_out/homeout_sad", "open_home_out"), grandpa.getHomeOutAnimations(0))
    }
}
