// Stand-in of Minecraft's player Inventory for the stand-in game: 36 main slots, 4 armour, 1 offhand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    /** Adds as much of the stack as fits, shrinking it in place; true when all of it went in. */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot < 0 && !stack.isStackable()) slot = getFreeSlot();
        // A given slot must be empty here and takes at most one stack; Minecraft can also add onto
        // the stack already in that slot.
        if (slot >= 0) {
            if (!items.get(slot).isEmpty()) return false;
            items.set(slot, stack.copyWithCount(Math.min(stack.getCount(), stack.getMaxStackSize())));
            stack.shrink(items.get(slot).getCount());
            return stack.isEmpty();
        }
        int before;
        do {
            before = stack.getCount();
            addResource(stack);
        } while (!stack.isEmpty() && stack.getCount() < before);
        // Minecraft returns true once any part went in, and for a creative player empties the
        // stack; this stub needs all of it.
        return stack.isEmpty();
    }

    /** Puts part of the stack on a matching stack with room, else in a free slot. */
    private void addResource(ItemStack stack) {
        int target = getSlotWithRemainingSpace(stack);
        if (target < 0) target = getFreeSlot();
        if (target < 0) return;
        ItemStack present = items.get(target);
        if (present.isEmpty()) {
            present = stack.copyWithCount(0);
            items.set(target, present);
        }
        int moved = Math.min(stack.getCount(), Math.min(getMaxStackSize(stack), present.getMaxStackSize()) - present.getCount());
        present.grow(moved);
        stack.shrink(moved);
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        // Scans main slots from 0 only; Minecraft first tries the selected slot, then the offhand.
        for (int i = 0; i < items.size(); i++) {
            ItemStack present = items.get(i);
            if (!present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack)
                    && present.getCount() < Math.min(getMaxStackSize(present), present.getMaxStackSize())) return i;
        }
        return -1;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /** Adds what fits and drops the rest at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }

    private NonNullList<ItemStack> compartment(int slot) {
        if (slot < 36) return items;
        return slot < 40 ? armor : offhand;
    }

    private int offset(int slot) {
        if (slot < 36) return slot;
        return slot < 40 ? slot - 36 : slot - 40;
    }

    @Override public int getContainerSize() { return 41; }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < 41 ? compartment(slot).get(offset(slot)) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return ContainerHelper.removeItem(compartment(slot), offset(slot), amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(compartment(slot), offset(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        compartment(slot).set(offset(slot), stack);
    }

    /**
     * Does nothing; Minecraft counts each change here.
     */
    @Override public void setChanged() {}
    /**
     * Always true; Minecraft refuses a removed player or one out of reach.
     */
    @Override public boolean stillValid(Player player) { return true; }

    @Override
    public void clearContent() {
        items.clear();
        armor.clear();
        offhand.clear();
    }

    /** Writes every stack with its slot byte: 0-35 main, 100+ armour, 150 offhand. */
    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) continue;
            int saved = i < 36 ? i : i < 40 ? 100 + i - 36 : 150;
            CompoundTag tag = (CompoundTag) stack.saveOptional(player.registryAccess());
            tag.putByte("Slot", (byte) saved);
            list.add(tag);
        }
        return list;
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int saved = tag.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), tag);
            if (saved < 36) items.set(saved, stack);
            else if (saved >= 100 && saved < 104) armor.set(saved - 100, stack);
            else if (saved == 150) offhand.set(0, stack);
        }
    }
}
