/*
 * Tops up stacks already in the equipped belt's modules from a source stack, shrinking the source
 * in place and returning how many items moved. Both public entry points share one path: find the
 * belt view, walk the usable modules in order, and fill matching non-empty slots up to the
 * effective stack limit. Empty slots are never filled, and setChanged runs once at the end, only
 * when something moved.
 */
package com.elbeto.extraenvanter.inventory;

import com.elbeto.extraenvanter.belt.TieredBeltItem;
import com.elbeto.extraenvanter.belt.TieredUpgradeItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Server helper that moves picked up or moved stackable items into matching stacks already
 * present in the usable modules of the equipped belt.
 */
public final class ModuleInventoryMagnet {
    private ModuleInventoryMagnet() {
    }

    public static int absorbMatchingPickupStacks(ServerPlayer player, ItemStack pickupStack) {
        return absorbMatchingStacks(player, pickupStack);
    }

    public static int absorbMatchingContainerStack(ServerPlayer player, ItemStack sourceStack) {
        return absorbMatchingStacks(player, sourceStack);
    }

    private static int absorbMatchingStacks(ServerPlayer player, ItemStack sourceStack) {
        if (sourceStack.isEmpty() || !canStoreInModule(sourceStack)) return 0;

        // The open menu's belt view is used when it has one, so changes go through the object its
        // slots read; otherwise a new view over the player is made.
        BeltBackedContainer container = BeltBackedContainer.forMenu(player.containerMenu)
            .orElseGet(() -> new BeltBackedContainer(player));
        if (!container.hasEquippedBelt()) return 0;

        int initialCount = sourceStack.getCount();
        boolean changed = false;
        int moduleCount = container.effectiveModuleCount();
        // The loop stops as soon as the source stack is used up.
        for (int module = 0; module < moduleCount && !sourceStack.isEmpty(); module++) {
            changed |= fillExistingStacks(container, module, sourceStack);
        }
        if (changed) {
            container.setChanged();
        }
        return initialCount - sourceStack.getCount();
    }

    private static boolean fillExistingStacks(
        BeltBackedContainer container,
        int moduleIndex,
        ItemStack sourceStack
    ) {
        boolean changed = false;
        // Module m covers virtual slots m*9 to m*9+8; for example, module 2 covers slots 18
        // through 26.
        int start = moduleIndex * ExpandedInventoryContainer.SLOTS_PER_MODULE;
        int end = start + ExpandedInventoryContainer.SLOTS_PER_MODULE;
        for (int slot = start; slot < end && !sourceStack.isEmpty(); slot++) {
            ItemStack existing = container.getItem(slot);
            if (existing.isEmpty()) continue;
            if (!ItemStack.isSameItemSameComponents(existing, sourceStack)) continue;

            int freeSpace = stackLimitFor(existing, container) - existing.getCount();
            if (freeSpace <= 0) continue;

            int transferred = Math.min(freeSpace, sourceStack.getCount());
            existing.grow(transferred);
            sourceStack.shrink(transferred);
            changed = true;
        }
        return changed;
    }

    private static boolean canStoreInModule(ItemStack stack) {
        // Belts and upgrade items are never absorbed into modules.
        return stack.getMaxStackSize() > 1
            && !(stack.getItem() instanceof TieredBeltItem)
            && !(stack.getItem() instanceof TieredUpgradeItem);
    }

    /**
     * A stack larger than the effective stack limit counts as full, so nothing more is added to it.
     */
    private static int stackLimitFor(ItemStack existing, BeltBackedContainer container) {
        // For example, with a limit of 64, a stack of 80 gives 80 and so 0 free space, and a stack
        // of 40 gives 64 and so 24 free.
        return Math.max(existing.getCount(), container.effectiveStackLimit());
    }
}
