/*
 * Extends the player's inventory menu after vanilla builds it. It appends module, upgrade and legs
 * alias slots backed by the player's belt and fallback belt containers, then swaps the 2x2
 * crafting grid for a 3x3 one. The result slot and the four vanilla grid slots are replaced in
 * place so they read the new container, and the five extra cells are appended.
 */
package com.elbeto.extraenvanter.mixin;

import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.inventory.FallbackBeltSlotContainer;
import com.elbeto.extraenvanter.screen.slot.BeltLegsAliasSlot;
import com.elbeto.extraenvanter.screen.slot.BeltModuleSlot;
import com.elbeto.extraenvanter.screen.slot.CraftingUpgradeSlot;
import com.elbeto.extraenvanter.screen.slot.UpgradeSlot;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InventoryMenu.class)
abstract public class InventoryMenuMixin extends AbstractContainerMenu {
    /**
     * Mutable so the constructor hook can swap in the 3x3 container, which the replaced slots must
     * then read.
     */
    @Shadow @Final @Mutable
    private CraftingContainer craftSlots;
    @Shadow @Final
    private ResultContainer resultSlots;

    protected InventoryMenuMixin(MenuType<?> menuType, int containerId) {
        super(menuType, containerId);
    }

    /**
     * Runs at TAIL so vanilla slots keep indices 0 to 45. The added slots follow: module slots 46
     * to 99, upgrade slots 100 and 101, the legs alias slot 102, and the crafting upgrade slots 103
     * to 107 of the 3x3 grid.
     */
    @Inject(method = "<init>(Lnet/minecraft/world/entity/player/Inventory;ZLnet/minecraft/world/entity/player/Player;)V", at = @At("TAIL"))
    private void extraenvanter$addModuleSlots(Inventory playerInventory, boolean active, Player owner, CallbackInfo ci) {
        // One container backs both the module slots and the upgrade slots; the upgrade slots read
        // container indices from UPGRADE_SLOT_OFFSET on.
        BeltBackedContainer container = new BeltBackedContainer(owner);
        // All added slots start at 0,0, and nothing in this constructor places them on screen.
        int hiddenX = 0;
        int hiddenY = 0;

        for (int i = 0; i < BeltBackedContainer.MODULE_SLOT_COUNT; i++)
            addSlot(new BeltModuleSlot(container, i, hiddenX, hiddenY));

        for (int i = 0; i < BeltBackedContainer.MAX_UPGRADE_SLOTS; i++)
            addSlot(new UpgradeSlot(container, BeltBackedContainer.UPGRADE_SLOT_OFFSET + i, i, hiddenX, hiddenY));

        addSlot(new BeltLegsAliasSlot(new FallbackBeltSlotContainer(owner), 0, hiddenX, hiddenY));

        // The grid becomes 3x3. The four vanilla cells keep their menu indices and positions at
        // container slots 0, 1, 3 and 4; the other five need the crafting upgrade.
        craftSlots = new TransientCraftingContainer(this, 3, 3);
        // The result slot at menu index 0 is rebuilt at its usual position so that it crafts from
        // the new 3x3 container.
        extraenvanter$replaceSlot(0, new ResultSlot(owner, craftSlots, resultSlots, 0, 154, 28));
        // i from 0 to 3 maps to container indices 0, 1, 3 and 4 at positions (98,18), (116,18),
        // (98,36) and (116,36).
        for (int i = 0; i < 4; i++)
            extraenvanter$replaceSlot(1 + i, new Slot(craftSlots, i % 2 + i / 2 * 3, 98 + i % 2 * 18, 18 + i / 2 * 18));
        // Cell 2 lands at (134,18) and cell 5 at (134,36), while cells 6, 7 and 8 sit at y 54 with
        // x 98, 116 and 134.
        for (int index : new int[] {2, 5, 6, 7, 8})
            addSlot(new CraftingUpgradeSlot(craftSlots, index, 98 + index % 3 * 18, 18 + index / 3 * 18, this));
    }

    private void extraenvanter$replaceSlot(int index, Slot slot) {
        // addSlot assigns the index itself but set does not, so the replacement is given the index
        // of the slot it replaces.
        slot.index = index;
        slots.set(index, slot);
    }
}
