package com.elbeto.extraenvanter.screen.slot;

import com.elbeto.extraenvanter.belt.TieredBeltItem;
import com.elbeto.extraenvanter.belt.TieredUpgradeItem;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.inventory.ExpandedInventoryContainer;

import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class BeltModuleSlot extends Slot {

    private final BeltBackedContainer container;
    private final int containerSlot;

    public BeltModuleSlot(BeltBackedContainer container, int index, int x, int y) {
        super(container, index, x, y);
        this.container = container;
        this.containerSlot = index;
    }

    // Each module holds nine slots.
    private boolean withinOwnedRange() {
        // With two effective modules, indexes 0 to 17 are owned and index 18 is not.
        return containerSlot < container.effectiveModuleCount() * ExpandedInventoryContainer.SLOTS_PER_MODULE;
    }

    /**
     * Index 20 is module 2, local slot 2.
     */
    public int moduleIndex() {
        return containerSlot / ExpandedInventoryContainer.SLOTS_PER_MODULE;
    }

    public int localIndex() {
        return containerSlot % ExpandedInventoryContainer.SLOTS_PER_MODULE;
    }

    public BeltBackedContainer container() {
        return container;
    }

    @Override
    public boolean isActive() {
        // Slots past the current module count, or with module storage disabled, are hidden and
        // refuse placement and pickup.
        if (!withinOwnedRange() || !container.isModuleInventoryEnabled()) return false;
        if (Platform.getEnvironment() != Env.CLIENT) return true;
        return true;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        if (!withinOwnedRange() || !container.isModuleInventoryEnabled()) return false;
        // Belts and upgrades cannot be stored inside module storage.
        return !(stack.getItem() instanceof TieredBeltItem)
                && !(stack.getItem() instanceof TieredUpgradeItem);
    }

    @Override
    public boolean mayPickup(Player player) {
        return withinOwnedRange() && container.isModuleInventoryEnabled();
    }

    @Override
    public int getMaxStackSize() {
        return container.effectiveStackLimit();
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        // Non-stackable items keep their own cap. Otherwise the limit never drops below the
        // current count: a limit of 64 while holding 100 gives 100.
        if (!stack.isStackable()) {
            return stack.getMaxStackSize();
        }
        return Math.max(container.effectiveStackLimit(), getItem().getCount());
    }

    @Override
    public Optional<ItemStack> tryRemove(int amount, int allowedHeadroom, Player player) {
        ItemStack current = getItem();
        // One removal never exceeds the item's own max stack size: taking 200 from a stack of 200
        // cobblestone yields 64.
        int cap = current.isEmpty() ? amount : Math.min(amount, current.getMaxStackSize());
        return super.tryRemove(cap, allowedHeadroom, player);
    }
}
