/*
 * Shows one extra stack held on the player's inventory as a one-slot Container, reaching it by
 * casting the inventory to InventoryFallbackBeltAccessor. Every method ignores the slot index and
 * reads or replaces that stack directly, and setChanged does nothing.
 */
package com.elbeto.extraenvanter.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class FallbackBeltSlotContainer implements Container {
    private final Player player;

    public FallbackBeltSlotContainer(Player player) {
        this.player = player;
    }

    /**
     * The cast throws ClassCastException if the player's inventory does not implement the
     * accessor.
     */
    private InventoryFallbackBeltAccessor accessor() {
        return (InventoryFallbackBeltAccessor) player.getInventory();
    }

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return accessor().extraenvanter$getFallbackBelt().isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return accessor().extraenvanter$getFallbackBelt();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = accessor().extraenvanter$getFallbackBelt();
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // split takes up to amount from the held stack in place; once that empties it, the stored
        // stack is replaced with EMPTY.
        ItemStack split = stack.split(amount);
        if (stack.isEmpty()) {
            accessor().extraenvanter$setFallbackBelt(ItemStack.EMPTY);
        }
        return split;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Hands back the whole stack as it was and clears the slot, with no splitting.
        ItemStack stack = accessor().extraenvanter$getFallbackBelt();
        accessor().extraenvanter$setFallbackBelt(ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        accessor().extraenvanter$setFallbackBelt(stack);
    }

    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { accessor().extraenvanter$setFallbackBelt(ItemStack.EMPTY); }
}
