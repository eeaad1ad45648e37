// Stand-in for the game (not served): packets, tracked entity data and the server side of a
// player's connection, under the game's intermediary names, with only the members that the mod calls.
package net.minecraft

/** A packet for a listener of type T. */
interface class_2596<T>

/** The client's listener of play packets. */
interface class_2602

/** Callbacks of a send. */
interface class_7648

/** A custom payload. */
interface class_8710

/** A custom payload packet. */
class class_2658(private val payload: class_8710) : class_2596<class_2602> {
    fun comp_1646() = payload
}

/** Tracked entity data: the entity's id and the values. */
class class_2739(private val id: Int, private val values: List<class_2945.class_7834<*>>) : class_2596<class_2602> {
    fun comp_1127() = id
    fun comp_1128() = values
}

/** Packets that the client handles together. */
class class_8042(private val packets: Iterable<class_2596<in class_2602>>) : class_2596<class_2602> {
    fun method_48324() = packets
}

/** The game's own spawn packet of an entity. */
class class_2604(private val entityId: Int) : class_2596<class_2602> {
    fun method_11167() = entityId
}

/** A key of tracked entity data. */
class class_2940<T>(private val id: Int, val name: String) {
    fun comp_2327() = id
}

/** An entity's tracked data: values by key. */
class class_2945 {
    private val values = LinkedHashMap<class_2940<*>, Any?>()

    @Suppress("UNCHECKED_CAST")
    fun <T> method_12789(key: class_2940<T>): T = values[key] as T

    fun <T> set(key: class_2940<T>, value: T) {
        values[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    fun entries(): List<class_7834<*>> = values.map { (key, value) -> class_7834(key as class_2940<Any?>, value) }

    /** One tracked value, as a packet carries it. */
    class class_7834<T>(val key: class_2940<T>, val value: T) {
        fun comp_1115() = key.comp_2327()

        companion object {
            @JvmStatic
            fun <T> method_46360(key: class_2940<T>, value: T) = class_7834(key, value)
        }
    }
}

/** The server side of a connection: method_52391 hands a packet on to the client. */
abstract class class_8609(private val client: (class_2596<*>) -> Unit) {
    fun method_52391(packet: class_2596<*>, callbacks: class_7648?) {
        client(packet)
    }
}

/** A player's play connection. */
class class_3244(@JvmField val field_14140: class_3222, client: (class_2596<*>) -> Unit) : class_8609(client) {
    fun method_14364(packet: class_2596<*>) = method_52391(packet, null)
}
