// Stand-in for the host engine's one-shot timer (rs.core.task): fires its callback once when the
// ticked time reaches its delay.
package rs.core.task

import rs.core.Ticker

class Timer(private val ms: Long) {
    var onFinishCallbackFun: (() -> Unit)? = null
    private var elapsed = 0L
    private var running = false

    /** Starts counting from 0; the Ticker ticks the timer from now on. */
    fun start() {
        elapsed = 0L
        running = true
        Ticker.add(this)
    }

    fun tick(ms: Long) {
        if (!running) return
        elapsed += ms
        if (elapsed >= this.ms) {
            running = false
            Ticker.remove(this)
            onFinishCallbackFun?.invoke()
        }
    }
}
