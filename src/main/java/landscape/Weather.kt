package landscape

import rs.core.event.Signal

/**
 * The current weather as the host reports it. The host dispatches [onChange] after it has changed
 * the values.
 */
class Weather {
    val temperature = WeatherValue()
    val wind = WeatherValue()
    val apparent = Apparent()
    val sky = Sky()
    val onChange = Signal<Any?>()

    /** The felt temperature in °C: the apparent one when provided, else the air temperature. */
    fun feltTemperature(): Float =
        if (apparent.temperature.isProvided) apparent.temperature.value else temperature.value

    /**
     * Coldness is 0 at 15 °C felt and above, 1 at −15 °C and below, and linear between; 0 while
     * the host has given no temperature.
     */
    fun coldness(): Float = if (!isProvided()) 0f else ((15f - feltTemperature()) / 30f).coerceIn(0f, 1f)

    /** Cold means a given felt temperature below 5 °C. */
    fun isCold(): Boolean = isProvided() && feltTemperature() < 5f

    private fun isProvided(): Boolean = apparent.temperature.isProvided || temperature.isProvided

    class Apparent {
        val temperature = WeatherValue()
    }

    class Sky {
        val condition = Condition()
        val precipitation = Precipitation()
        var isStormy = false
    }

    /** The host's sky condition name, for example "clear" or "overcast". */
    class Condition {
        var value = "clear"
    }

    class Precipitation {
        var isExpected = false
    }
}

/** One reported value; isProvided is false while the host has not given it. */
class WeatherValue(var value: Float = 0f, var isProvided: Boolean = false)
