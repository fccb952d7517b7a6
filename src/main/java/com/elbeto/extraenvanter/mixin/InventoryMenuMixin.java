package com.elbeto.extraenvanter.mixin;

import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.inventory.FallbackBeltSlotContainer;
import com.elbeto.extraenvanter.screen.slot.BeltLegsAliasSlot;
import com.elbeto.extraenvanter.screen.slot.BeltModuleSlot;
import com.elbeto.extraenvanter.screen.slot.UpgradeSlot;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InventoryMenu.class)
abstract public class InventoryMenuMixin extends AbstractContainerMenu {

    protected InventoryMenuMixin(MenuType<?> menuType, int containerId) {
        super(menuType, containerId);
    }

    /**
     * Runs at TAIL so vanilla slots keep indices 0 to 45. The added slots follow: module slots 46
     * to 99, upgrade slots 100 and 101, and the legs alias slot 102.
     */
    @Inject(method = "<init>(Lnet/minecraft/world/entity/player/Inventory;ZLnet/minecraft/world/entity/player/Player;)V", at = @At("TAIL"))
    private void extraenvanter$addModuleSlots(Inventory playerInventory, boolean active, Player owner, CallbackInfo ci) {
        BeltBackedContainer container = new BeltBackedContainer(owner);
        int hiddenX = 0;
        int hiddenY = 0;

        // Container indices 0 to 53 are module slots and 54 to 55 are upgrades, all in one
        // BeltBackedContainer. Every slot is placed at 0,0.
        for (int i = 0; i < 54; i++)
            addSlot(new BeltModuleSlot(container, i, hiddenX, hiddenY));

        for (int i = 0; i < 2; i++)
            addSlot(new UpgradeSlot(container, 54 + i, i, hiddenX, hiddenY));

        addSlot(new BeltLegsAliasSlot(new FallbackBeltSlotContainer(owner), 0, hiddenX, hiddenY));
    }
}
