// Part of the Minecraft stand-in: the player inventory rows that container menus add, and their shift-click.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

final class PlayerSlots {
    private PlayerSlots() {}

    /** 27 main slots from y, then the hotbar 58 below. */
    static void add(AbstractContainerMenu menu, Inventory inventory, int y) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) menu.addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, y + row * 18));
        }
        for (int col = 0; col < 9; col++) menu.addSlot(new Slot(inventory, col, 8 + col * 18, y + 58));
    }

    /**
     * The menu's own slots (below firstPlayerSlot) go to the player's 36 slots; a player slot goes
     * into the menu's own slots, else between main and hotbar.
     */
    static ItemStack quickMove(AbstractContainerMenu menu, Player player, int index, int firstPlayerSlot, boolean isResult) {
        Slot slot = menu.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int hotbar = firstPlayerSlot + 27, end = firstPlayerSlot + 36;
        if (index < firstPlayerSlot) {
            if (!menu.moveItemStackTo(stack, firstPlayerSlot, end, true)) return ItemStack.EMPTY;
        } else if (!menu.moveItemStackTo(stack, 0, firstPlayerSlot, false)) {
            if (index < hotbar ? !menu.moveItemStackTo(stack, hotbar, end, false)
                    : !menu.moveItemStackTo(stack, firstPlayerSlot, hotbar, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        if (isResult) slot.onTake(player, stack);
        return original;
    }
}
