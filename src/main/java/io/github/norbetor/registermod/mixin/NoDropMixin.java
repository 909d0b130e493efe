/*
 * Hooks the start of ServerPlayer.drop so that a player RegisterMod.isAuthenticated rejects gets
 * null instead of a dropped ItemEntity, with the vanilla body skipped.
 */
package io.github.norbetor.registermod.mixin;

import io.github.norbetor.registermod.RegisterMod;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class NoDropMixin {

    @Inject(method = "drop", at = @At("HEAD"), cancellable = true)
    private void registermod$noDrop(
            ItemStack itemStack,
            boolean thrownFromHand,
            Prediction stackCreator,
            CallbackInfoReturnable<ItemEntity> cir
    ) {
        // The double cast compiles because this mixin class is unrelated to ServerPlayer at
        // compile time; once merged into ServerPlayer, this is the player instance.
        if (!RegisterMod.isAuthenticated((ServerPlayer)(Object)this)) {
            cir.setReturnValue(null);
        }
    }
}
