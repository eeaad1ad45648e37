// Stand-in for Brigadier, the game's command library (not served): literal commands only, with
// their requirements, children and executors; the dispatcher walks a line's words through them.
package com.mojang.brigadier

import java.util.function.Predicate

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}

class CommandContext<S>(val source: S)

class LiteralArgumentBuilder<S>(val literal: String) {
    private var requirement = Predicate<S> { true }
    private var command: Command<S>? = null
    private val children = ArrayList<LiteralArgumentBuilder<S>>()

    fun requires(requirement: Predicate<S>) = apply { this.requirement = requirement }
    fun then(child: LiteralArgumentBuilder<S>) = apply { children += child }
    fun executes(command: Command<S>) = apply { this.command = command }

    /** A child that the source may use, by its literal. */
    fun child(word: String, source: S) = children.find { it.literal == word && it.requirement.test(source) }

    fun run(source: S) = command?.run(CommandContext(source))

    companion object {
        @JvmStatic
        fun <S> literal(name: String) = LiteralArgumentBuilder<S>(name)
    }
}

class CommandDispatcher<S> {
    private val root = LiteralArgumentBuilder<S>("")

    fun register(command: LiteralArgumentBuilder<S>) {
        root.then(command)
    }

    /** Runs a command line; an unknown, incomplete or refused one throws. */
    fun execute(input: String, source: S): Int {
        var node = root
        for (word in input.trim().split(Regex("\\s+"))) {
            node = node.child(word, source) ?: throw unknown(input)
        }
        return node.run(source) ?: throw unknown(input)
    }

    private fun unknown(input: String) = IllegalArgumentException("Unknown or incomplete command: ${input.trim()}")
}
