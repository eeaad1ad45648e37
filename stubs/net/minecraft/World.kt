// Stand-in for the game (not served): entities, players and a world of solid blocks, under the
// game's intermediary names. The ray cast really walks the blocks that a segment crosses.
package net.minecraft

import java.util.UUID
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sign
import kotlin.math.sin

/** An entity: a box of the given size standing at its position, with a data tracker. */
open class class_1297(
    private val world: class_3218,
    private val uuid: UUID,
    private val width: Double,
    private val height: Double,
    private val eyeHeight: Double,
) {
    private val id = world.nextEntityId()
    private val tracker = class_2945()
    var pos = class_243(0.0, 0.0, 0.0)
    var yaw = 0.0
    var pitch = 0.0
    var removed = false

    fun method_5667() = uuid
    fun method_5628() = id
    fun method_31481() = removed
    fun method_37908() = world
    fun method_5841() = tracker
    fun method_19538() = pos
    fun method_17682() = height
    fun method_33571() = pos.method_1031(0.0, eyeHeight, 0.0)
    fun method_5858(other: class_1297) = pos.method_1025(other.pos)
    fun method_5829() = class_238(pos.method_1031(-width / 2, 0.0, -width / 2), pos.method_1031(width / 2, height, width / 2))

    /** The look vector: yaw 0 faces +Z, yaw -90 faces +X, pitch 90 faces down. */
    fun method_5720(): class_243 {
        val yaw = Math.toRadians(yaw)
        val pitch = Math.toRadians(pitch)
        return class_243(-sin(yaw) * cos(pitch), -sin(pitch), cos(yaw) * cos(pitch))
    }
}

/** A player on the server, with the connection that the server sends his packets through. */
class class_3222(val name: String, world: class_3218, client: (class_2596<*>) -> Unit) :
    class_1297(world, UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray()), 0.6, 1.8, 1.62) {
    @JvmField
    val field_13987 = class_3244(this, client)

    fun method_51469() = method_37908()
}

/** A world: solid blocks and the entities in it. */
class class_3218 {
    private val solid = HashSet<List<Int>>()
    private var lastEntityId = 0
    val entities = ArrayList<class_1297>()

    fun nextEntityId() = ++lastEntityId

    fun setBlock(x: Int, y: Int, z: Int) {
        solid.add(listOf(x, y, z))
    }

    fun <T : class_1297> method_18467(type: Class<T>, box: class_238): List<T> =
        entities.filter { type.isInstance(it) && it.method_5829().intersects(box) }.map(type::cast)

    fun method_8469(id: Int): class_1297? = entities.find { it.method_5628() == id }

    /** Walks the blocks that the segment crosses, in order; the first solid one is the hit. */
    fun method_17742(context: class_3959): class_239 {
        val from = doubleArrayOf(context.from.x, context.from.y, context.from.z)
        val delta = doubleArrayOf(context.to.x - from[0], context.to.y - from[1], context.to.z - from[2])
        val cell = IntArray(3) { floor(from[it]).toInt() }
        val step = IntArray(3) { sign(delta[it]).toInt() }
        // The segment's parameter t (0 at from, 1 at to) where it crosses the next cell boundary on each axis.
        val next = DoubleArray(3) {
            if (step[it] == 0) Double.POSITIVE_INFINITY else (cell[it] + maxOf(step[it], 0) - from[it]) / delta[it]
        }
        var t = 0.0
        while (t <= 1.0) {
            if (cell.toList() in solid) {
                return class_239(class_239.class_240.field_1332, class_243(from[0] + delta[0] * t, from[1] + delta[1] * t, from[2] + delta[2] * t))
            }
            val axis = (0..2).minBy { next[it] }
            t = next[axis]
            cell[axis] += step[axis]
            next[axis] += abs(1.0 / delta[axis])
        }
        return class_239(class_239.class_240.field_1333, context.to)
    }
}

/** The server's player list. */
class class_3324 {
    val players = ArrayList<class_3222>()

    fun method_14571(): List<class_3222> = players
}
