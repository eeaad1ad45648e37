// Stand-in for the Pokemon mod (not served): a Pokemon in the world, whose identity lives in its
// data tracker under the eight keys that the client reads, beside its pose.
package com.cobblemon.mod.common.entity.pokemon

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Species
import java.util.UUID
import net.minecraft.class_1297
import net.minecraft.class_2561
import net.minecraft.class_2940
import net.minecraft.class_2960
import net.minecraft.class_3218

/**
 * Built from a species, owner, nickname and mark, not from a Pokemon as the mod's entity is.
 */
class PokemonEntity(world: class_3218, species: Species, private val owner: UUID?, nickname: class_2561?, mark: String) :
    class_1297(world, UUID.randomUUID(), 0.8, 1.0, 0.85) {
    init {
        method_5841().set(SPECIES, species.resourceIdentifier.toString())
        method_5841().set(ASPECTS, species.standardForm.aspects.toSet())
        // Fixed at 5 here, while the mod's entity shows its Pokemon's level.
        method_5841().set(LABEL_LEVEL, 5)
        method_5841().set(HIDE_LABEL, false)
        method_5841().set(SCALE_MODIFIER, 1.0f)
        method_5841().set(NICKNAME, nickname ?: class_2561.method_43473())
        method_5841().set(NICKNAME_VISIBLE, nickname != null)
        method_5841().set(MARK, mark)
    }

    val exposedSpecies: Species
        get() = PokemonSpecies.getByIdentifier(class_2960.method_12829(method_5841().method_12789(SPECIES))!!)!!
    val exposedForm get() = exposedSpecies.standardForm
    val exposedAspects: Set<String> get() = method_5841().method_12789(ASPECTS)

    fun method_6139() = owner

    companion object {
        @JvmField val SPECIES = class_2940<String>(20, "species")
        @JvmField val ASPECTS = class_2940<Set<String>>(21, "aspects")
        @JvmField val LABEL_LEVEL = class_2940<Int>(22, "level")
        @JvmField val HIDE_LABEL = class_2940<Boolean>(23, "hideLabel")
        @JvmField val SCALE_MODIFIER = class_2940<Float>(24, "scale")
        @JvmField val NICKNAME = class_2940<class_2561>(25, "nickname")
        @JvmField val NICKNAME_VISIBLE = class_2940<Boolean>(26, "nicknameVisible")
        @JvmField val MARK = class_2940<String>(27, "mark")
        @JvmField val POSE_TYPE = class_2940<String>(28, "pose")
    }
}
