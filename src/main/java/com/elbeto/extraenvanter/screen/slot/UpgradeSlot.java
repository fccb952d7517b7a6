package com.elbeto.extraenvanter.screen.slot;

import com.elbeto.extraenvanter.belt.TieredUpgradeItem;
import com.elbeto.extraenvanter.belt.UpgradeKind;
import com.elbeto.extraenvanter.client.ControlDrawerState;
import com.elbeto.extraenvanter.client.EditModeState;
import com.elbeto.extraenvanter.client.ModuleLayoutManager;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;

import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class UpgradeSlot extends Slot {

    private final BeltBackedContainer container;
    private final int upgradeIndex;

    /**
     * slotIndex is the position in the container. upgradeIndex counts only upgrade slots and is
     * checked against upgradeSlotCount.
     */
    public UpgradeSlot(BeltBackedContainer container, int slotIndex, int upgradeIndex, int x, int y) {
        super(container, slotIndex, x, y);
        this.container = container;
        this.upgradeIndex = upgradeIndex;
    }

    private boolean withinOwnedRange() {
        return upgradeIndex < container.upgradeSlotCount();
    }

    public int upgradeIndex() {
        return upgradeIndex;
    }

    @Override
    public boolean isActive() {
        if (!withinOwnedRange()) {
            return false;
        }
        // The server has no view of client edit-mode or drawer state, so every owned slot counts
        // as active there.
        if (Platform.getEnvironment() != Env.CLIENT) {
            return true;
        }
        // On the client the slot shows only in edit mode with the drawer open and its body
        // expanded. It stays hidden while the layout has parked it at the hidden x position.
        return EditModeState.isActive()
                && ControlDrawerState.isOpen()
                && ControlDrawerState.isMenuBodyExpanded()
                && x != ModuleLayoutManager.HIDDEN_BOUNDS.x();
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        if (!withinOwnedRange() || !(stack.getItem() instanceof TieredUpgradeItem)) {
            return false;
        }
        // At most one stack upgrade across all upgrade slots. This slot is left out of the check,
        // so a stack upgrade can replace the one already here. A null kind passes.
        UpgradeKind kind = UpgradeKind.resolve(stack);
        return kind == null || !kind.isStackUpgrade()
                || !container.hasStackUpgradeExcluding(upgradeIndex);
    }

    @Override
    public boolean mayPickup(Player player) {
        return withinOwnedRange();
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }
}
