// Stand-in for the host engine's signals (rs.core.event): a list of listeners that dispatch calls
// in the order they were added.
package rs.core.event

class Signal<T> {
    private val listeners = mutableListOf<(T) -> Unit>()

    fun add(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    /** Removes the first listener equal to the given one (bound references to one function are equal). */
    fun remove(listener: (T) -> Unit) {
        listeners.remove(listener)
    }

    /** Calls every listener on a snapshot, so listeners may add or remove during a dispatch. */
    fun dispatch(value: T) {
        for (listener in listeners.toList()) {
            listener(value)
        }
    }
}
