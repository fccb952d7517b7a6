package com.elbeto.extraenvanter.data;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * {@link Container} over a belt's upgrade stacks. It reads and writes the given list itself, so
 * every change, resizing included, is a change to that list, and every change is reported to an
 * optional change listener.
 */
public final class UpgradeStacksContainer implements Container {
    private final List<ItemStack> stacks;
    /**
     * Never null; defaults to a no-op.
     */
    private Runnable changeListener = () -> {};

    /**
     * Creates a view over the given list, which must be mutable.
     *
     * @param stacks The upgrade stacks, one per upgrade slot
     */
    public UpgradeStacksContainer(List<ItemStack> stacks) {
        this.stacks = stacks;
    }

    /**
     * Registers a callback that runs when the container is changed.
     *
     * @param listener Action to perform after the container is modified
     */
    public void setChangeListener(Runnable listener) {
        // Null resets to the no-op listener.
        this.changeListener = listener == null ? () -> {} : listener;
    }

    /**
     * Changes the slot count in place, keeping the leading stacks that still fit and notifying the
     * change listener. Resizing to the current size does nothing.
     *
     * @param newSize The new slot count
     */
    public void resize(int newSize) {
        if (newSize == this.stacks.size()) {
            return;
        }
        // Example: shrinking 2 to 1 drops the stack in slot 1; growing 0 to 2 appends two empty
        // slots.
        while (this.stacks.size() > newSize) {
            this.stacks.remove(this.stacks.size() - 1);
        }
        while (this.stacks.size() < newSize) {
            this.stacks.add(ItemStack.EMPTY);
        }
        setChanged();
    }

    /**
     * Returns the current slot count of this container.
     *
     * @return The number of upgrade slots
     */
    @Override
    public int getContainerSize() {
        return this.stacks.size();
    }

    /**
     * Checks whether the container contains any items.
     *
     * @return A boolean indicating whether every upgrade slot is empty
     */
    @Override
    public boolean isEmpty() {
        for (ItemStack stack : this.stacks) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the item stack at the specified slot, or {@link ItemStack#EMPTY} for an invalid slot.
     *
     * @param slot The target slot index
     * @return The {@code ItemStack} within the slot
     */
    @Override
    public ItemStack getItem(int slot) {
        return (slot >= 0 && slot < this.stacks.size()) ? this.stacks.get(slot) : ItemStack.EMPTY;
    }

    /**
     * Removes a portion of the item stack from the slot.
     *
     * @param slot The target slot index
     * @param amount The amount to remove
     * @return The removed {@code ItemStack}
     */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        // ContainerHelper.removeItem returns EMPTY for an out-of-range slot or a non-positive
        // amount. The listener runs only when something was removed.
        ItemStack removed = ContainerHelper.removeItem(this.stacks, slot, amount);
        if (!removed.isEmpty()) {
            setChanged();
        }
        return removed;
    }

    /**
     * Removes the item stack from the slot without triggering a change event.
     *
     * @param slot The target slot index
     * @return The removed {@code ItemStack}
     */
    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Out-of-range slots return EMPTY. No listener runs either way.
        if (slot >= 0 && slot < this.stacks.size()) {
            ItemStack stack = this.stacks.get(slot);
            this.stacks.set(slot, ItemStack.EMPTY);
            return stack;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Sets the content of the slot and triggers a change event. An invalid slot is ignored.
     *
     * @param slot The target slot index
     * @param stack The {@code ItemStack} to insert
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < this.stacks.size()) {
            this.stacks.set(slot, stack);
            setChanged();
        }
    }

    /**
     * Notifies the change listener about container modifications.
     */
    @Override
    public void setChanged() {
        this.changeListener.run();
    }

    /**
     * Validates whether the specified player can access the container.
     *
     * @param player The player to verify
     * @return Always returns {@code true}
     */
    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /**
     * Empties every upgrade slot, keeping the slot count, and triggers a change event.
     */
    @Override
    public void clearContent() {
        for (int i = 0; i < this.stacks.size(); i++) {
            this.stacks.set(i, ItemStack.EMPTY);
        }
        setChanged();
    }
}
