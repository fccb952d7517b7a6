package com.elbeto.extraenvanter.screen.slot;

import com.elbeto.extraenvanter.inventory.BeltBackedContainer;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class CraftingUpgradeSlot extends Slot {

    private final AbstractContainerMenu menu;
    /**
     * Resolved lazily and kept after the first hit. A failed lookup is retried on the next call.
     */
    private BeltBackedContainer beltCache;

    public CraftingUpgradeSlot(Container craftContainer, int index, int x, int y, AbstractContainerMenu menu) {
        super(craftContainer, index, x, y);
        this.menu = menu;
    }

    private BeltBackedContainer getBeltContainer() {
        if (beltCache == null) {
            beltCache = BeltBackedContainer.forMenu(menu).orElse(null);
        }
        return beltCache;
    }

    private boolean upgradeActive() {
        BeltBackedContainer belt = getBeltContainer();
        return belt != null && belt.hasCraftingUpgrade();
    }

    @Override
    public boolean isActive() {
        if (!upgradeActive()) {
            return false;
        }
        return true;
    }

    /**
     * Placement needs the upgrade, but pickup is always allowed, so items left in the grid can
     * still be taken out after the upgrade is gone.
     */
    @Override
    public boolean mayPlace(ItemStack stack) {
        return upgradeActive();
    }

    @Override
    public boolean mayPickup(Player player) {
        return true;
    }
}
