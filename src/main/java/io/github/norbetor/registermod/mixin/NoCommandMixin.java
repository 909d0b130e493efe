/*
 * Cancels the server's handling of an unsigned chat command whenever RegisterMod.allowedCommand
 * refuses it for the sending player.
 */
package io.github.norbetor.registermod.mixin;

import io.github.norbetor.registermod.RegisterMod;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class NoCommandMixin {

    @Inject(method = "performUnsignedChatCommand", at = @At("HEAD"), cancellable = true)
    private void registermod$noCommand(String command, CallbackInfo ci) {
        // The double cast compiles because the mixin is merged into ServerGamePacketListenerImpl,
        // so at run time this is that listener.
        if (!RegisterMod.allowedCommand(((ServerGamePacketListenerImpl)(Object)this).getPlayer(), command)) {
            // Cancelling at HEAD drops the command before the dispatcher sees it.
            ci.cancel();
        }
    }
}
