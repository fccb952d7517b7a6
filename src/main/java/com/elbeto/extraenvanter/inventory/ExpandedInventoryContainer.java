package com.elbeto.extraenvanter.inventory;

import com.elbeto.extraenvanter.ExtraEnvanterMod;
import com.elbeto.extraenvanter.serialization.ItemStackIntCountCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Resizable in-memory {@link Container}. Its contents are serialized as a {@code Slots} list
 * via {@link #load}/{@link #save}, and every change is reported to an optional change listener.
 */
public final class ExpandedInventoryContainer implements Container {

    /** Number of slots represented by a single module. */
    public static final int SLOTS_PER_MODULE = 9;

    /**
     * Not final: resize swaps in a new list.
     */
    private NonNullList<ItemStack> items;
    private final HolderLookup.Provider registries;
    /**
     * Never null; defaults to a no-op.
     */
    private Runnable changeListener = () -> {};

    /**
     * Creates a new container with the specified number of slots.
     *
     * @param slotCount Initial size of the container
     * @param registries Registry lookup used for serialization
     */
    public ExpandedInventoryContainer(int slotCount, HolderLookup.Provider registries) {
        this.items = NonNullList.withSize(slotCount, ItemStack.EMPTY);
        this.registries = registries;
    }

    /**
     * Populates a new container from a {@code Slots} list NBT. Slot indices outside the capacity
     * are logged and skipped.
     *
     * @param tag The compound tag to load from
     * @param slotCount Expected size of the container
     * @param registries Registry lookup for deserialization
     * @return A populated {@code ExpandedInventoryContainer} instance
     */
    public static ExpandedInventoryContainer load(CompoundTag tag, int slotCount, HolderLookup.Provider registries) {
        ExpandedInventoryContainer container = new ExpandedInventoryContainer(slotCount, registries);
        // 10 is the NBT compound type. A missing Slots key, or one holding another type, yields an
        // empty list, which gives an all-empty container.
        ListTag list = tag.getList("Slots", 10);
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag itemTag = list.getCompound(i);
            // An entry without a Slot key reads as slot 0.
            int slot = itemTag.getInt("Slot");
            if (slot >= 0 && slot < container.getContainerSize()) {
                // Read with the same codec that save writes with.
                ItemStack stack = ItemStackIntCountCodec.load(itemTag.getCompound("Stack"), registries);
                // Writes the list directly, so loading runs no change listener.
                container.items.set(slot, stack);
            } else {
                ExtraEnvanterMod.LOGGER.warn(
                    "Expanded inventory kaydinda gecersiz slot index'i atlandi: {} (kapasite: {})",
                    slot,
                    container.getContainerSize()
                );
            }
        }
        return container;
    }

    /**
     * Changes the slot count, keeping the leading stacks that still fit and notifying the change
     * listener. Resizing to the current size does nothing.
     *
     * @param newSize The new slot count
     */
    public void resize(int newSize) {
        if (newSize < 0) {
            // A negative size is rejected before anything changes.
            throw new IllegalArgumentException("newSize negatif olamaz: " + newSize);
        }
        if (newSize == this.items.size()) {
            return;
        }
        NonNullList<ItemStack> next = NonNullList.withSize(newSize, ItemStack.EMPTY);
        // Example: shrinking 27 to 18 keeps slots 0..17 and discards the stacks in 18..26. Growing
        // 18 to 27 appends nine empty slots.
        int shared = Math.min(newSize, this.items.size());
        for (int i = 0; i < shared; i++) {
            // The stack objects are moved over, not copied.
            next.set(i, this.items.get(i));
        }
        this.items = next;
        setChanged();
    }

    /**
     * Serializes the container contents into a compound tag.
     *
     * @return A {@code CompoundTag} containing the serialized slots
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); ++i) {
            ItemStack stack = items.get(i);
            // Empty slots are not written; load leaves unlisted slots empty.
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putInt("Slot", i);
                itemTag.put("Stack", ItemStackIntCountCodec.save(stack, registries));
                list.add(itemTag);
            }
        }
        tag.put("Slots", list);
        return tag;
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
     * Returns the current slot count of this container.
     *
     * @return The total size of the container
     */
    @Override
    public int getContainerSize() {
        return this.items.size();
    }

    /**
     * Checks whether the container contains any items.
     *
     * @return A boolean indicating whether the container is empty
     */
    @Override
    public boolean isEmpty() {
        for (ItemStack stack : this.items) {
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
        return (slot >= 0 && slot < this.items.size()) ? this.items.get(slot) : ItemStack.EMPTY;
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
        ItemStack removed = ContainerHelper.removeItem(this.items, slot, amount);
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
        if (slot >= 0 && slot < this.items.size()) {
            ItemStack stack = this.items.get(slot);
            this.items.set(slot, ItemStack.EMPTY);
            return stack;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Sets the content of the slot and triggers a change event.
     *
     * @param slot The target slot index
     * @param stack The {@code ItemStack} to insert
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < this.items.size()) {
            this.items.set(slot, stack);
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
     * Clears all items and triggers a change event.
     */
    @Override
    public void clearContent() {
        // NonNullList.clear refills every slot with EMPTY but keeps the size.
        this.items.clear();
        setChanged();
    }
}
