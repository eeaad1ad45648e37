// Stand-in for the game's dedicated server (the host, not served). It starts the mods' main
// entrypoints, registers the commands, then reads console lines: its own (join, tp, leave,
// setblock, summon, pose, tick, as) and game commands. As the game's entity tracker does, it sends a
// player each Pokemon's spawn bundle and a changed pose; each packet that a connection hands on is printed.
package net.minecraft.server

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.net.messages.client.spawn.SpawnPokemonPacket
import com.cobblemon.mod.common.pokemon.Gender
import com.mojang.brigadier.CommandDispatcher
import java.io.BufferedReader
import java.io.PrintStream
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.minecraft.class_1297
import net.minecraft.class_2168
import net.minecraft.class_243
import net.minecraft.class_2561
import net.minecraft.class_2596
import net.minecraft.class_2604
import net.minecraft.class_2658
import net.minecraft.class_2739
import net.minecraft.class_2945
import net.minecraft.class_2960
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_3324
import net.minecraft.class_8042

/**
 * Drives a console session in place of the game's server loop: run builds each named entrypoint
 * and calls onInitialize, fires command registration, then hands every input line to console,
 * which prints any exception and goes on. Lines change the shared world and player list directly
 * or go to the dispatcher. Joins and summons send each new player and Pokemon pair a
 * spawn-plus-data bundle, while pose sends only the changed value.
 */
class MinecraftServer private constructor(private val out: PrintStream) {
    private val world = class_3218()
    private val playerList = class_3324()
    private val dispatcher = CommandDispatcher<class_2168>()
    private var ticks = 0

    fun method_3760() = playerList
    fun method_3780() = ticks

    private fun console(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        try {
            when (words[0]) {
                "" -> Unit
                "join" -> join(words)
                "tp" -> place(player(words[1]), words.drop(2))
                "leave" -> player(words[1]).let { it.removed = true; world.entities.remove(it); playerList.players.remove(it) }
                "setblock" -> world.setBlock(words[1].toInt(), words[2].toInt(), words[3].toInt())
                "summon" -> summon(words)
                "pose" -> pose(words[1].toInt(), words[2])
                "tick" -> repeat(words.getOrNull(1)?.toInt() ?: 1) {
                    // Ticks advance only on a tick line, each firing END_SERVER_TICK once, whereas
                    // the game's server ticks by itself about twenty times a second.
                    ticks++
                    ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this)
                }
                "as" -> dispatcher.execute(words.drop(2).joinToString(" "), class_2168(player(words[1]).name, 0, this, out))
                else -> dispatcher.execute(line, class_2168("console", 4, this, out))
            }
        } catch (exception: Exception) {
            out.println("error: ${exception.message ?: exception}")
        }
    }

    private fun player(name: String) =
        playerList.players.find { it.name == name } ?: throw IllegalArgumentException("No player $name")

    private fun join(words: List<String>) {
        val player = class_3222(words[1], world) { packet -> out.println("${words[1]} <- ${describe(packet)}") }
        place(player, words.drop(2))
        world.entities += player
        playerList.players += player
        out.println("${player.name} joined as #${player.method_5628()}")
        world.entities.filterIsInstance<PokemonEntity>().forEach { track(player, it) }
    }

    /** `summon SPECIES X Y Z [OWNER [NICKNAME [MARK]]]`, `-` for none. */
    private fun summon(words: List<String>) {
        fun optional(index: Int) = words.getOrNull(index)?.takeIf { it != "-" }
        val name = if (':' in words[1]) words[1] else "cobblemon:${words[1]}"
        val species = class_2960.method_12829(name)?.let(PokemonSpecies::getByIdentifier)
            ?: throw IllegalArgumentException("Unknown species ${words[1]}")
        val owner = optional(5)?.let { player(it).method_5667() }
        val pokemon = PokemonEntity(world, species, owner, optional(6)?.let(class_2561::method_43470), optional(7) ?: "")
        place(pokemon, words.subList(2, 5))
        world.entities += pokemon
        out.println("summoned ${species.resourceIdentifier} as #${pokemon.method_5628()}")
        playerList.players.forEach { track(it, pokemon) }
    }

    /** Sets a Pokemon's pose and sends every player that one changed value, as the game's tracker does. */
    private fun pose(id: Int, pose: String) {
        val pokemon = world.method_8469(id) as? PokemonEntity ?: throw IllegalArgumentException("No Pokemon #$id")
        pokemon.method_5841().set(PokemonEntity.POSE_TYPE, pose)
        val update = class_2739(id, listOf(class_2945.class_7834(PokemonEntity.POSE_TYPE, pose)))
        playerList.players.forEach { it.field_13987.method_14364(update) }
    }

    private fun place(entity: class_1297, coordinates: List<String>) {
        entity.pos = class_243(coordinates[0].toDouble(), coordinates[1].toDouble(), coordinates[2].toDouble())
        if (coordinates.size >= 5) {
            entity.yaw = coordinates[3].toDouble()
            entity.pitch = coordinates[4].toDouble()
        }
    }

    /** The Pokemon's spawn payload and its tracked data, in one bundle. */
    private fun track(player: class_3222, pokemon: PokemonEntity) {
        val data = pokemon.method_5841()
        val spawn = SpawnPokemonPacket(
            pokemon.method_6139(), pokemon.method_5667(), null, data.method_12789(PokemonEntity.SCALE_MODIFIER),
            pokemon.exposedSpecies.resourceIdentifier, Gender.GENDERLESS, false, pokemon.exposedForm.formOnlyShowdownId(),
            pokemon.exposedAspects, null, -1, 0, "none",
            data.method_12789(PokemonEntity.NICKNAME).takeIf { data.method_12789(PokemonEntity.NICKNAME_VISIBLE) }, null,
            data.method_12789(PokemonEntity.LABEL_LEVEL), "STAND", false, data.method_12789(PokemonEntity.HIDE_LABEL),
            null, pokemon.yaw.toFloat(), 0, -1f, ticks, emptyMap(), 0f, false, class_2604(pokemon.method_5628()),
        )
        player.field_13987.method_14364(class_8042(listOf(class_2658(spawn), class_2739(pokemon.method_5628(), data.entries()))))
    }

    private fun describe(packet: class_2596<*>): String = when (packet) {
        is class_8042 -> packet.method_48324().joinToString(" | ", "bundle[", "]") { describe(it) }
        is class_2739 -> "data #${packet.comp_1127()}" + packet.comp_1128().joinToString("") { " ${it.key.name}=${it.value}" }
        is class_2658 -> (packet.comp_1646() as? SpawnPokemonPacket)?.let {
            "spawn #${it.vanillaSpawnPacket.method_11167()} species=${it.speciesId} aspects=${it.aspects} level=${it.labelLevel} " +
                "hideLabel=${it.hideLabel} scale=${it.scaleModifier} nickname=${it.nickname ?: "-"}"
        } ?: "payload ${packet.comp_1646()}"
        else -> packet.javaClass.simpleName
    }

    companion object {
        /** Starts the mods' main entrypoints, registers the commands, then runs each console line. */
        @JvmStatic
        fun run(entrypoints: List<String>, input: BufferedReader, out: PrintStream) {
            for (name in entrypoints) {
                (Class.forName(name).getConstructor().newInstance() as ModInitializer).onInitialize()
            }
            val server = MinecraftServer(out)
            // Passes null for the registry access and environment, where Fabric API hands
            // listeners real values.
            CommandRegistrationCallback.EVENT.invoker().register(server.dispatcher, null, null)
            input.lineSequence().forEach(server::console)
        }
    }
}
