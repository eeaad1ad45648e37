// Stand-in for the Pokemon mod (not served): a species with its one standard form.
package com.cobblemon.mod.common.pokemon

import net.minecraft.class_2561
import net.minecraft.class_2960

enum class Gender { GENDERLESS }

class FormData(private val name: String = "Normal", val aspects: List<String> = emptyList()) {
    fun formOnlyShowdownId() = name.lowercase()
}

class Species(name: String) {
    val resourceIdentifier = class_2960.method_60655("cobblemon", name.lowercase())
    val translatedName: class_2561 = class_2561.method_43470(name)
    val standardForm = FormData()
}
