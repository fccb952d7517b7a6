/*
 * Reads and replaces a single extra stack kept on the player's inventory.
 */
package com.elbeto.extraenvanter.inventory;

import net.minecraft.world.item.ItemStack;

public interface InventoryFallbackBeltAccessor {
    ItemStack extraenvanter$getFallbackBelt();
    void extraenvanter$setFallbackBelt(ItemStack stack);
}
