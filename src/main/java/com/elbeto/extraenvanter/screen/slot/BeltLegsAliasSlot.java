package com.elbeto.extraenvanter.screen.slot;

import com.elbeto.extraenvanter.belt.TieredBeltItem;
import com.elbeto.extraenvanter.client.ModulePanelRenderer;

import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class BeltLegsAliasSlot extends Slot {

    public BeltLegsAliasSlot(Container container, int index, int x, int y) {
        super(container, index, x, y);
    }

    /**
     * The server cannot see the client panel state, so it always treats the slot as active. On the
     * client, visibility follows whether the panel reveals the accessory slot.
     */
    @Override
    public boolean isActive() {
        if (Platform.getEnvironment() != Env.CLIENT) {
            return true;
        }
        return ModulePanelRenderer.isBeltAccessorySlotRevealed();
    }

    /**
     * Only tiered belts, one per slot.
     */
    @Override
    public boolean mayPlace(ItemStack stack) {
        return stack.getItem() instanceof TieredBeltItem;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }
}
