/*
 * Brackets each server-side call to ItemEntity.playerTouch: ItemPickupContext.begin runs at its
 * start and ItemPickupContext.end runs at its return, each given the item entity and the touching
 * player. Pickup handling that runs in between can then tell which item and player caused it. On
 * the client side both hooks do nothing, because both check the same condition.
 */
package com.elbeto.extraenvanter.mixin;

import com.elbeto.extraenvanter.logic.ItemPickupContext;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks a server-side item pickup, so the inventory add it makes can top up module stacks first.
 */
@Mixin(ItemEntity.class)
public abstract class ItemEntityPickupMixin {
    @Inject(method = "playerTouch(Lnet/minecraft/world/entity/player/Player;)V", at = @At("HEAD"))
    private void extraenvanter$beginPickup(Player player, CallbackInfo ci) {
        // The (Object) cast is how a mixin reaches the ItemEntity instance it is woven into.
        if (!player.level().isClientSide()) ItemPickupContext.begin((ItemEntity) (Object) this, player);
    }

    @Inject(method = "playerTouch(Lnet/minecraft/world/entity/player/Player;)V", at = @At("RETURN"))
    private void extraenvanter$endPickup(Player player, CallbackInfo ci) {
        if (!player.level().isClientSide()) ItemPickupContext.end((ItemEntity) (Object) this, player);
    }
}
