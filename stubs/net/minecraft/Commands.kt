// Stand-in for the game (not served): the source of a command and the literal builder, under
// the game's intermediary names.
package net.minecraft

import com.mojang.brigadier.LiteralArgumentBuilder
import java.io.PrintStream
import java.util.function.Supplier
import net.minecraft.server.MinecraftServer

/** Who runs a command: a player or the console, with a permission level. */
class class_2168(val name: String, private val level: Int, private val server: MinecraftServer, private val out: PrintStream) {
    fun method_9259(level: Int) = this.level >= level
    fun method_9211(): MinecraftServer? = server

    fun method_9226(feedback: Supplier<class_2561>, broadcastToOps: Boolean) {
        out.println("[$name] ${feedback.get()}")
    }
}

object class_2170 {
    @JvmStatic
    fun method_9247(name: String) = LiteralArgumentBuilder.literal<class_2168>(name)
}
