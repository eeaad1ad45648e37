/*
 * Hooks the start of this send method so the controller can rewrite a packet for its receiving
 * connection, cancel the original send and resend the rewritten packet, which this hook then lets
 * pass.
 */
package aster.amo.veilmon.mixin

import aster.amo.veilmon.visibility.PokemonVeilController
import net.minecraft.class_2596
import net.minecraft.class_3244
import net.minecraft.class_7648
import net.minecraft.class_8609
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(class_8609::class)
abstract class ServerCommonPacketListenerImplMixin {
    // Packets rewritten for the receiving player are resent through the bypass path instead of the original send
    @Inject(
        method = ["method_52391(Lnet/minecraft/class_2596;Lnet/minecraft/class_7648;)V"],
        at = [At("HEAD")],
        cancellable = true,
    )
    private fun veilmon_rewritePokemonIdentity(packet: class_2596<*>, listener: class_7648?, ci: CallbackInfo) {
        // Skips packets sent while the controller reports bypassing, so the resend below is not
        // intercepted again.
        if (PokemonVeilController.isBypassing()) {
            return
        }
        // Only class_3244 instances are handled; any other listener sends unchanged.
        val connection = (this as Any) as? class_3244 ?: return
        val rewritten = PokemonVeilController.rewriteOutgoing(connection.field_14140, packet)
        // Reference comparison: returning the same instance means nothing changed, so the original
        // send proceeds.
        if (rewritten === packet) {
            return
        }

        // The original send is cancelled, and its listener argument is passed along with the
        // rewritten packet.
        ci.cancel()
        PokemonVeilController.sendBypassing(connection, rewritten, listener)
    }
}
