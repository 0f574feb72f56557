package mood

import scenery.LandscapeView

typealias Mood = Needs

/**
 * Grandpa's needs: his mood from 0 (sad) to 1 (happy), how long he has been awake, and the wishes
 * that weight his script picks.
 */
class Needs(private val view: LandscapeView) {
    var mood = 0.5f

    /** The stage is 0 until the needs are first advanced, then 1. */
    var stage = 0

    /** Seconds awake, as counted by advance. */
    private var awake = 0f

    var wantsCoffee = false
        private set

    /** Tired after more than 3 hours awake, or in the dark. */
    val isTired: Boolean
        get() = awake > 3 * 3600f || view.landscape.context.dayState.isDark

    val wantsTalk: Boolean
        get() = mood < 0.3f

    /**
     * 1 (happy) when the mood is 0.7 or more, 2 (sad) when it is 0.3 or less, else 0. Read from the
     * mood at each call, so a mood set just before the entrance shows in it.
     */
    val moodState: Int
        get() = if (mood >= 0.7f) 1 else if (mood <= 0.3f) 2 else 0

    /** The level is the mood read as energy, 0 to 1. */
    val level: Float
        get() = mood

    /** Counts seconds awake; the mood moves 0.01 a minute toward 0.5 and stops there. */
    fun advance(seconds: Float) {
        awake += seconds
        stage = 1
        val step = seconds / 6000f
        mood = if (mood < 0.5f) minOf(mood + step, 0.5f) else maxOf(mood - step, 0.5f)
    }

    /** Grandpa wants coffee when the felt temperature is below 5 °C or he is tired. */
    fun refresh() {
        wantsCoffee = view.landscape.context.weather.isCold() || isTired
    }

    fun getEnergy(): Float = level

    /**
     * The level band is the mood state: 1 at a level of 0.7 or more, 2 at 0.3 or less, else 0. A
     * happy grandpa pauses after every good chop, a sad one after about a third of them.
     */
    fun getLevel(): Int = moodState

    /** Grandpa speaks unless he is sad. */
    fun canSpeak(): Boolean = moodState != 2

    fun isActive(): Boolean = canSpeak()

    fun isEnabled(): Boolean = canSpeak()
}
