/*
 * On the server, the stack being shift-clicked is first offered to matching stacks inside belt
 * modules through ModuleInventoryMagnet. This happens at the head of clicked, before the menu's
 * own quick move. The hook never cancels, so whatever remains in the slot is then moved by vanilla
 * logic as usual.
 */
package com.elbeto.extraenvanter.mixin;

import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.inventory.ModuleInventoryMagnet;
import com.elbeto.extraenvanter.screen.slot.BeltModuleSlot;
import com.elbeto.extraenvanter.screen.slot.UpgradeSlot;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Shift+click ile taşınan eşyayı önce modüllerdeki eşleşen yığınlara doldurur. */
@Mixin(AbstractContainerMenu.class)
public abstract class AbstractContainerMenuModuleTransferMixin {
    @Shadow @Final
    public NonNullList<Slot> slots;

    @Inject(
            method = "clicked(IILnet/minecraft/world/inventory/ClickType;Lnet/minecraft/world/entity/player/Player;)V",
            at = @At("HEAD")
    )
    private void expandedinventory$fillMatchingModuleStacks(int slotId, int button, ClickType clickType, Player player, CallbackInfo ci) {
        // Only server-side quick moves are handled. The client click passes straight to vanilla.
        if (clickType != ClickType.QUICK_MOVE || !(player instanceof ServerPlayer serverPlayer)) return;
        // Geçersiz slot id'lerini atla
        if (slotId < 0 || slotId >= this.slots.size()) return;
        Slot source = this.slots.get(slotId);
        Container sourceContainer = source.container;
        // Modül, grid ve sonuç slotlarından doldurma yapma
        if (source instanceof BeltModuleSlot
                || source instanceof UpgradeSlot
                || sourceContainer instanceof BeltBackedContainer
                || sourceContainer instanceof CraftingContainer
                || sourceContainer instanceof ResultContainer) {
            return;
        }
        // Envanter menüsünde yalnızca ana envanter slotları (0-35) sayılır
        if (sourceContainer instanceof Inventory && (Object) this instanceof InventoryMenu
                && (source.getContainerSlot() < 0 || source.getContainerSlot() >= 36)) {
            return;
        }
        ItemStack sourceStack = source.getItem();
        if (sourceStack.isEmpty()) return;
        // Uygun yuvaya çekmeyi dene
        if (ModuleInventoryMagnet.absorbMatchingContainerStack(serverPlayer, sourceStack) > 0) source.setChanged();
    }

}
