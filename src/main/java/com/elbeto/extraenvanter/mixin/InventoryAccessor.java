/*
 * Exposes the player that owns an Inventory through a generated Mixin accessor on its player
 * field.
 */
package com.elbeto.extraenvanter.mixin;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Inventory.class)
public
interface InventoryAccessor {
    @Accessor("player")
    Player extraenvanter$getPlayer();
}
