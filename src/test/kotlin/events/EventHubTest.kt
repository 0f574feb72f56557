/*
 * Tests the hub's delivery rules. A sticky post is kept per type with only its latest value, and
 * is replayed to each new subscriber of that type until cancel removes it, while a plain post is
 * not kept. Unsubscribe removes a listener from every type. A listener that unsubscribes during
 * delivery does not stop the rest of that delivery.
 */
package events

import events.EventHub.Event
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class EventHubTest {
    private val hub = EventHub()

    private fun recorder(into: MutableList<String>) = object : EventHub.Listener {
        override fun onEvent(event: Event) {
            into += "${event.type}:${event.value}"
        }
    }

    @Test
    fun latestStickyReachesLaterSubscriberUntilCancelled() {
        hub.post(Event("bench", value = 1, sticky = true))
        hub.post(Event("bench", value = 2, sticky = true))
        hub.post(Event("plain"))
        assertTrue(hub.contains("bench"))
        assertFalse(hub.contains("plain"))
        val got = mutableListOf<String>()
        hub.subscribe("bench", recorder(got))
        hub.subscribe("plain", recorder(got))
        // Only the second sticky value arrives; the plain post came before anyone subscribed to
        // it.
        assertEquals(listOf("bench:2"), got)
        hub.cancel("bench")
        assertFalse(hub.contains("bench"))
        val late = mutableListOf<String>()
        hub.subscribe("bench", recorder(late))
        assertEquals(emptyList(), late)
        assertEquals(listOf("bench:2"), got)
    }

    @Test
    fun unsubscribeCoversAllTypesAndDeliveryUsesSnapshot() {
        val got = mutableListOf<String>()
        val quitter = object : EventHub.Listener {
            override fun onEvent(event: Event) {
                got += "quit"
                hub.unsubscribe(this)
            }
        }
        val listener = recorder(got)
        hub.subscribe("a", quitter)
        hub.subscribe("a", listener)
        hub.subscribe("b", listener)
        hub.trigger("a")
        hub.trigger("a")
        // The quitter runs once; both triggers reach the recorder, each with value 0.
        assertEquals(listOf("quit", "a:0", "a:0"), got)
        hub.unsubscribe(listener)
        hub.trigger("a")
        hub.trigger("b")
        assertEquals(3, got.size)
    }
}
