package events

import rs.core.log
import village.GrandpaScript

/**
 * The landscape-wide event hub. Delivery is synchronous, in subscription order, over a snapshot
 * of the listeners. A sticky event is kept (the latest per type) and handed to each later
 * subscriber of its type when it subscribes.
 */
class EventHub {
    private val listeners = mutableListOf<Pair<String, Listener>>()
    private val stickies = LinkedHashMap<String, Event>()

    fun subscribe(type: String, l: Listener) {
        listeners.add(type to l)
        stickies[type]?.let { l.onEvent(it as Any) }
    }

    fun addListener(type: String, l: Listener) = subscribe(type, l)

    /** Removes the listener from every type. */
    fun unsubscribe(l: Listener) {
        listeners.removeAll { it.second === l }
    }

    fun removeListener(l: Listener) = unsubscribe(l)

    fun post(e: Event) {
        log("event ${e.type}" + (e.sender?.let { " from ${it.id}" } ?: "") + (if (e.value != 0) " value=${e.value}" else ""))
        if (e.sticky) {
            stickies[e.type] = e
        }
        for ((type, l) in listeners.toList()) {
            if (type == e.type) {
                l.onEvent(e as Any)
            }
        }
    }

    fun dispatch(e: Event) = post(e)
    fun send(e: Event) = post(e)
    fun trigger(type: String) = post(Event(type))

    /** Drops the kept sticky event of this type without delivering anything. */
    fun cancel(type: String) {
        stickies.remove(type)
    }

    fun removeSticky(type: String) = cancel(type)
    fun remove(type: String) = cancel(type)

    fun contains(type: String): Boolean = stickies.containsKey(type)

    open class Event(
        @JvmField val type: String,
        @JvmField val sender: GrandpaScript? = null,
        @JvmField val value: Int = 0,
        val sticky: Boolean = false,
        val appleTree: Boolean = false,
    ) {
        val name: String get() = type

        fun type(): String = type
        fun getType(): String = type
        fun name(): String = type
        fun getSender(): GrandpaScript? = sender
        fun actorEvent(): ActorSource? = sender
    }

    interface Listener {
        fun onEvent(event: Any) {
            if (event is Event) onEvent(event)
        }

        fun onEvent(event: Event) {}
    }

    /** An event sender that stands for an actor. */
    interface ActorSource {
        fun actor(): rs.lib.mp.gl.actor.Actor
    }
}
