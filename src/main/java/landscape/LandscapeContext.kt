package landscape

import rs.core.event.Signal

/**
 * What the host tells the landscape: weather, local time, season, darkness and render settings.
 * The host fills it and calls [notifyChange] after a change.
 */
class LandscapeContext {
    val weather = Weather()
    val moment = Moment()
    val season = SeasonModel()
    val dayState = DayState()
    var mode = 0
    val renderer = RendererModel()
    val colors = Colors()
    val light = LightModel(this)
    val onChange = Signal<ContextDelta>()

    /** True while the landscape is attached to a view. */
    internal var active = false

    fun isActive(): Boolean = active

    fun seasonInfo(): SeasonModel = season

    fun notifyChange(d: ContextDelta) {
        onChange.dispatch(d)
    }
}

/** Flags which aspects of the context changed; all means every aspect. */
class ContextDelta(var all: Boolean = false, var season: Boolean = false, var light: Boolean = false)

/** The local time is in ms; the hour of day is read from it. */
class Moment {
    var localTime: Long = 0L
}

/**
 * The season id is one of spring, summer, autumn, winter and naked. Flag 1 marks snow cover
 * outside winter.
 */
class SeasonModel {
    var id = "summer"
    private var flags = 0

    fun isEnabled(flag: Int): Boolean = (flags and flag) != 0

    fun setEnabled(flag: Int, on: Boolean) {
        flags = if (on) flags or flag else flags and flag.inv()
    }

    fun name(): String = id
}

/** isDark is true in the dark hours. */
class DayState {
    var isDark = false
}
