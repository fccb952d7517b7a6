package com.elbeto.extraenvanter.screen.slot;

import com.elbeto.extraenvanter.inventory.BeltBackedContainer;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultSlot;

public final class CraftingUpgradeResultSlot extends ResultSlot {

    private final AbstractContainerMenu menu;
    /**
     * Resolved lazily and kept after the first hit. A failed lookup stays null and is retried on
     * the next call.
     */
    private BeltBackedContainer beltCache;

    public CraftingUpgradeResultSlot(Player player, CraftingContainer craftContainer, Container resultContainer,
                                     int index, int x, int y, AbstractContainerMenu menu) {
        super(player, craftContainer, resultContainer, index, x, y);
        this.menu = menu;
    }

    private boolean upgradeActive() {
        if (beltCache == null) {
            beltCache = BeltBackedContainer.forMenu(menu).orElse(null);
        }
        return beltCache != null && beltCache.hasCraftingUpgrade();
    }

    /**
     * The result slot shows only while the belt has a crafting upgrade.
     */
    @Override
    public boolean isActive() {
        return upgradeActive();
    }

    /**
     * Pickup is always allowed, even while the slot is inactive.
     */
    @Override
    public boolean mayPickup(Player player) {
        return true;
    }
}
