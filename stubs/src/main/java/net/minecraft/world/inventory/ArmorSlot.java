// Stand-in of Minecraft's armour slot for the stand-in game: only items equipped in its slot.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

class ArmorSlot extends Slot {
    private final Player owner;
    private final EquipmentSlot slot;

    ArmorSlot(Container container, Player owner, EquipmentSlot slot, int index, int x, int y) {
        super(container, index, x, y);
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return owner.getEquipmentSlotForItem(stack) == slot;
    }
}
