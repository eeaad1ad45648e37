/*
 * Mod entry point: initialization loads the config first, then registers commands, then hooks
 * PokemonVeilController.tick onto the end of every server tick, so the controller runs once per
 * tick with the server instance.
 */
package aster.amo.veilmon

import aster.amo.veilmon.config.VeilmonConfig
import aster.amo.veilmon.visibility.PokemonVeilController
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Veilmon : ModInitializer {
    override fun onInitialize() {
        VeilmonConfig.load()
        VeilmonCommands.register()
        ServerTickEvents.END_SERVER_TICK.register(
            ServerTickEvents.EndTick { server ->
                PokemonVeilController.tick(server)
            },
        )
    }

    companion object {
        const val MOD_ID = "veilmon"

        @JvmField
        val LOGGER: Logger = LoggerFactory.getLogger(MOD_ID)
    }
}
