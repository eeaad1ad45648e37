// Stand-in for the Pokemon mod (not served): a registry of a few species, looked up by identifier.
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.class_2960

object PokemonSpecies {
    private val species = listOf("Bulbasaur", "Charmander", "Squirtle", "Pikachu", "Eevee", "Magikarp")
        .map(::Species).associateBy { it.resourceIdentifier }

    fun getByIdentifier(identifier: class_2960): Species? = species[identifier]

    fun random(): Species = species.values.random()
}
