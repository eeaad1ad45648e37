// Stand-in for the game (not served): vectors, boxes, ray-cast results, identifiers and text,
// under the game's intermediary names, with only the members that the mod calls.
package net.minecraft

import kotlin.math.sqrt

/** A vector. */
class class_243(val x: Double, val y: Double, val z: Double) {
    fun method_1031(dx: Double, dy: Double, dz: Double) = class_243(x + dx, y + dy, z + dz)
    fun method_1019(other: class_243) = method_1031(other.x, other.y, other.z)
    fun method_1021(factor: Double) = class_243(x * factor, y * factor, z * factor)
    fun method_1025(other: class_243): Double = method_1031(-other.x, -other.y, -other.z).method_1027()
    fun method_1027(): Double = x * x + y * y + z * z
    fun method_1033(): Double = sqrt(method_1027())
    fun method_1029(): class_243 = method_1033().let { if (it < 1.0E-4) class_243(0.0, 0.0, 0.0) else method_1021(1.0 / it) }
    override fun toString() = "($x, $y, $z)"
}

/** An axis-aligned box. */
class class_238(val min: class_243, val max: class_243) {
    fun method_1014(d: Double) = class_238(min.method_1031(-d, -d, -d), max.method_1031(d, d, d))
    fun intersects(o: class_238) =
        min.x < o.max.x && max.x > o.min.x && min.y < o.max.y && max.y > o.min.y && min.z < o.max.z && max.z > o.min.z
}

/** A ray cast's result: the point where it hit a block, or its end when it missed. */
class class_239(private val type: class_240, private val pos: class_243) {
    fun method_17783() = type
    fun method_17784() = pos

    enum class class_240 { field_1333, field_1332 }
}

/** What a ray cast walks: from, to, and what it collides with. */
class class_3959(val from: class_243, val to: class_243, val shape: class_3960, val fluid: class_242, val entity: class_1297?) {
    enum class class_3960 { field_17558 }

    enum class class_242 { field_1348 }
}

/** An identifier, `namespace:path`. */
data class class_2960(val namespace: String, val path: String) {
    override fun toString() = "$namespace:$path"

    companion object {
        private val NAMESPACE = Regex("[a-z0-9_.-]+")
        private val PATH = Regex("[a-z0-9_./-]+")

        @JvmStatic
        fun method_60655(namespace: String, path: String) = class_2960(namespace, path)

        /** Parses `namespace:path` (or a bare path, in `minecraft`); null when it is not valid. */
        @JvmStatic
        fun method_12829(id: String): class_2960? {
            val namespace = id.substringBefore(':', "minecraft")
            val path = id.substringAfter(':')
            return if (NAMESPACE.matches(namespace) && PATH.matches(path)) class_2960(namespace, path) else null
        }
    }
}

/** A text component. */
class class_2561 private constructor(val string: String) {
    fun method_27661() = class_2561(string)
    override fun toString() = string

    companion object {
        @JvmStatic
        fun method_43470(string: String) = class_2561(string)

        @JvmStatic
        fun method_43473() = class_2561("")
    }
}
