// Stand-in for Fabric API (the host, not served): an event keeps its listeners, and its invoker
// calls them all.
package net.fabricmc.fabric.api.event

class Event<T>(private val invokerOf: (List<T>) -> T) {
    private val listeners = ArrayList<T>()

    fun register(listener: T) {
        listeners += listener
    }

    fun invoker(): T = invokerOf(listeners)
}
