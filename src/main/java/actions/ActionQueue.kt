package actions

import village.GrandpaScript
import kotlin.reflect.KClass

/**
 * The action queue of one script. The head action is entered when nothing is current; an action
 * that finishes in its start is dropped and the next one entered in the same tick.
 */
class ActionQueue(private val owner: GrandpaScript) {
    private val pending = ArrayDeque<AnimationEventState>()
    private val side = mutableListOf<AnimationEventState>()
    private var current: AnimationEventState? = null

    val isIdle: Boolean get() = current == null && pending.isEmpty() && side.isEmpty()

    val currentType: KClass<out AnimationEventState>? get() = current?.let { it::class }

    /** The class of the running action, for the callers that compare it. */
    val currentScript: KClass<out AnimationEventState>? get() = currentType

    fun current(): AnimationEventState? = current

    fun getCurrentTaskClass(): KClass<out AnimationEventState>? = currentType

    fun add(a: AnimationEventState) {
        pending.addLast(a)
    }

    fun push(a: AnimationEventState) = add(a)

    /** Drops the pending actions and finishes the current one. */
    fun clear() {
        pending.clear()
        val c = current
        current = null
        c?.finish()
    }

    fun runScript() = clear()

    /** Drops the pending actions that match. */
    fun removeMatching(p: (AnimationEventState) -> Boolean) {
        pending.removeAll(p)
    }

    fun removeIf(p: (AnimationEventState) -> Boolean) = removeMatching(p)

    /** The first action waiting behind the current one. */
    fun firstOrNull(): AnimationEventState? = pending.firstOrNull()

    fun update(dt: Float) {
        for (a in side.toList()) {
            if (!a.isFinished) a.update(dt)
            if (a.isFinished) side.remove(a)
        }
        val c = current
        if (c != null && !c.isFinished) c.update(dt)
        if (c != null && c.isFinished && current === c) current = null
        // Enters the next actions at once, bounded by the queue length.
        var budget = pending.size
        while (current == null && pending.isNotEmpty() && budget-- >= 0) {
            val a = pending.first()
            if (!a.waitDelay(dt)) return
            pending.removeFirst()
            if (!a.isBlocking) {
                side.add(a)
                a.enter(owner)
                continue
            }
            current = a
            a.enter(owner)
            if (a.isFinished && current === a) current = null
        }
    }
}
