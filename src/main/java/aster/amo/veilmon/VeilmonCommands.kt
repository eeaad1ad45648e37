/*
 * Builds a veilmon command tree with reload and status subcommands, both gated by the
 * method_9259(2) check on the source. Registration is deferred: the public register() only
 * subscribes to CommandRegistrationCallback, and the private overload builds the tree each time
 * that callback hands it a dispatcher.
 */
package aster.amo.veilmon

import aster.amo.veilmon.config.VeilmonConfig
import aster.amo.veilmon.visibility.PokemonVeilController
import com.mojang.brigadier.CommandDispatcher
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2561

object VeilmonCommands {
    fun register() {
        CommandRegistrationCallback.EVENT.register { dispatcher, _, _ ->
            register(dispatcher)
        }
    }

    private fun register(dispatcher: CommandDispatcher<class_2168>) {
        dispatcher.register(
            class_2170.method_9247("veilmon")
                .requires { source -> source.method_9259(2) }
                .then(
                    class_2170.method_9247("reload").executes { context ->
                        VeilmonConfig.load()
                        // The order matters here: load() has already published the new config, so
                        // any read of VeilmonConfig.current() during the controller's reload sees
                        // the fresh values rather than the old ones.
                        PokemonVeilController.reload(context.source.method_9211())
                        context.source.method_9226({ class_2561.method_43470("Veilmon config reloaded.") }, true)
                        1
                    },
                )
                .then(
                    class_2170.method_9247("status").executes { context ->
                        val config = VeilmonConfig.current()
                        // Status reads one snapshot from current(), so every config field in the
                        // message comes from the same object even if a reload publishes a new one
                        // while the string is built.
                        val message =
                            "Veilmon enabled=${config.enabled}, interval=${config.checkIntervalTicks}t, " +
                                "range=${config.trackingRangeBlocks}b, trackedStates=${PokemonVeilController.trackedStateCount()}"
                        context.source.method_9226({ class_2561.method_43470(message) }, false)
                        1
                    },
                ),
        )
    }
}
