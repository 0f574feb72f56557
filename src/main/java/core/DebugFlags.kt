package core

/** Debug switches. All false: the production path runs. */
object DebugFlags {
    var debug = false
    var staticMode = false
    var manualMode = false
    private val holdScripts = Flag()

    fun holdScripts(): Flag = holdScripts

    class Flag(var value: Boolean = false)
}
