package script

import actions.AnimationEventState
import rs.core.event.Signal

/**
 * The root of scripts and actions. start runs doStart once; finish runs once: doFinish, onFinish,
 * then the finish signal. cancel marks the continuation cancelled and finishes it at once.
 */
abstract class Continuation {
    var isStarted = false
        protected set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    val isRunning: Boolean get() = isStarted && !isFinished
    val onFinishSignal = Signal<Continuation>()

    open fun start() {
        if (isStarted) return
        isStarted = true
        doStart()
    }

    open fun doStart() {}

    open fun update(dt: Float) {}

    open fun finish() = finishNow()

    open fun doFinish() {}

    open fun onFinish() {}

    fun cancel() {
        if (isFinished) return
        isCancelled = true
        doCancel()
        finishNow()
    }

    protected open fun doCancel() {}

    protected fun finishNow() {
        if (isFinished) return
        isFinished = true
        doFinish()
        onFinish()
        onFinishSignal.dispatch(this)
    }

    /** Runs a child continuation as one queued action: done when the child is finished. */
    class Sub(private val child: Continuation) : AnimationEventState() {
        override fun start() {
            val c = child
            if (c is AnimationEventState) c.enter(getScript()) else c.start()
            if (c.isFinished) finish()
        }

        override fun update(dt: Float) {
            child.update(dt)
            if (child.isFinished) finish()
        }
    }
}
