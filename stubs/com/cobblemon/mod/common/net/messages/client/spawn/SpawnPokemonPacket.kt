// Stand-in for the Pokemon mod (not served): the payload that spawns a Pokemon on the client, a
// plain data packet in the order that its callers build it.
package com.cobblemon.mod.common.net.messages.client.spawn

import com.cobblemon.mod.common.pokemon.Gender
import java.util.UUID
import net.minecraft.class_2561
import net.minecraft.class_2604
import net.minecraft.class_2960
import net.minecraft.class_8710

data class SpawnPokemonPacket(
    val ownerId: UUID?,
    val pokemonUUID: UUID,
    val ownerName: String?,
    val scaleModifier: Float,
    val speciesId: class_2960,
    val gender: Gender,
    val shiny: Boolean,
    val formName: String,
    val aspects: Set<String>,
    val battleId: UUID?,
    val phasingTargetId: Int,
    val beamMode: Int,
    val platform: String,
    val nickname: class_2561?,
    val heldItem: String?,
    val labelLevel: Int,
    val poseType: String,
    val unbattlable: Boolean,
    val hideLabel: Boolean,
    val caughtBall: class_2960?,
    val spawnYaw: Float,
    val friendship: Int,
    val freezeFrame: Float,
    val tickSpawned: Int,
    val rideBoosts: Map<String, Float>,
    val rideStamina: Float,
    val silent: Boolean,
    val vanillaSpawnPacket: class_2604,
) : class_8710
