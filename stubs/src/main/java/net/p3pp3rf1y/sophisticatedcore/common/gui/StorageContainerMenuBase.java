// Stand-in of Sophisticated Core's StorageContainerMenuBase for the stand-in game: a storage's slots (and the extra slots added with them), then the player's.
package net.p3pp3rf1y.sophisticatedcore.common.gui;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class StorageContainerMenuBase extends AbstractContainerMenu {
    protected final Player player;
    private final Container storage;
    private final int playerSlotsStart;

    protected StorageContainerMenuBase(MenuType<?> menuType, int containerId, Player player, Container storage) {
        super(menuType, containerId);
        this.player = player;
        this.storage = storage;
        addStorageInventorySlots();
        playerSlotsStart = slots.size();
        for (int i = 0; i < 36; i++) {
            addSlot(new Slot(player.getInventory(), (i + 9) % 36, 8 + i % 9 * 18, 84 + i / 9 * 18 + (i >= 27 ? 4 : 0)));
        }
    }

    /** The storage's rows of nine. */
    protected void addStorageInventorySlots() {
        for (int i = 0; i < storage.getContainerSize(); i++) addSlot(new Slot(storage, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
    }

    /** A slot another mod adds to the storage menu. */
    protected void addExtraSlot(Slot slot) {
        addSlot(slot);
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /** Storage slots to the player's, the player's into the storage. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = slot.container == storage
                ? moveItemStackTo(stack, playerSlotsStart, playerSlotsStart + 36, true)
                : moveItemStackTo(stack, 0, storage.getContainerSize(), false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }
}
