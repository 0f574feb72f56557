// Stand-in for the host engine's main-loop clock (rs.core): simulated time in ms that the host
// advances, and that ticks every started rs.core.task.Timer.
package rs.core

import rs.core.task.Timer

object Ticker {
    /** Simulated time in ms since the start. */
    var time: Long = 0L

    private val timers = mutableListOf<Timer>()

    fun tick(ms: Long) {
        time += ms
        for (timer in timers.toList()) {
            timer.tick(ms)
        }
    }

    internal fun add(timer: Timer) {
        if (timer !in timers) timers.add(timer)
    }

    internal fun remove(timer: Timer) {
        timers.remove(timer)
    }
}
