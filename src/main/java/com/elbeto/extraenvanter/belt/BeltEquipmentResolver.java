package com.elbeto.extraenvanter.belt;

import com.elbeto.extraenvanter.inventory.InventoryFallbackBeltAccessor;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Finds the belt a player wears: in the legs slot, in an accessory slot, or in the fallback belt
 * slot of the player's Inventory.
 */
public final class BeltEquipmentResolver {
    private BeltEquipmentResolver() {
    }

    /**
     * Where a worn belt lives. stack is the object that sits in the slot, not a copy, so changes
     * made to it are changes to the worn belt. registries encodes and decodes the items stored on
     * the belt. persist runs after the stack was changed, to write it back where its slot needs
     * that.
     */
    public record Handle(ItemStack stack, HolderLookup.Provider registries, Runnable persist) {
        /**
         * A handle over a stack that already sits in its slot, so nothing needs writing back. It
         * has no registries, which is enough for a new belt that stores no items yet.
         */
        public static Handle liveReference(ItemStack stack) {
            return new Handle(stack, RegistryAccess.EMPTY, () -> {
            });
        }
    }

    /**
     * Looks in the legs slot first, then in the accessory slot, then in the fallback belt slot.
     * The legs and fallback slots hold the stack itself, so their handles write nothing back.
     */
    public static Optional<Handle> findEquippedBelt(Player player) {
        ItemStack legs = player.getItemBySlot(EquipmentSlot.LEGS);
        if (legs.getItem() instanceof TieredBeltItem) {
            return Optional.of(new Handle(legs, player.registryAccess(), () -> {
            }));
        }
        Optional<Handle> accessory = AccessorySlotCompat.findAccessoryBelt(player);
        if (accessory.isPresent()) {
            return accessory;
        }
        ItemStack fallback = ((InventoryFallbackBeltAccessor) player.getInventory()).extraenvanter$getFallbackBelt();
        if (fallback.getItem() instanceof TieredBeltItem) {
            return Optional.of(new Handle(fallback, player.registryAccess(), () -> {
            }));
        }
        return Optional.empty();
    }
}
