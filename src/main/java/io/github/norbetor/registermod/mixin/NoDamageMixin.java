/*
 * Hooks the start of ServerPlayer.hurtServer so that, for a player RegisterMod.isAuthenticated
 * rejects, the call ends before any vanilla damage code runs; other players fall through to the
 * normal method.
 */
package io.github.norbetor.registermod.mixin;

import io.github.norbetor.registermod.RegisterMod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class NoDamageMixin {

    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void registermod$noDamage(
            ServerLevel world,
            DamageSource source,
            float amount,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (!RegisterMod.isAuthenticated((ServerPlayer)(Object)this)) {
            // Setting a return value on the cancellable callback cancels the method at its head,
            // so false is returned and the amount is never applied.
            cir.setReturnValue(false);
        }
    }
}
