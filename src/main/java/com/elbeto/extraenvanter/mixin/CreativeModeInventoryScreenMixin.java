/*
 * In the creative inventory screen, the belt slots held by player.inventoryMenu are attached to
 * the screen's menu whenever a tab is selected. Clicks on belt, upgrade, crafting or player
 * inventory slots are then carried out on inventoryMenu itself rather than on the screen's menu.
 * Throws are reported to the game mode as creative drops and slot updates. Drawer input and the
 * outside-click check get their own hooks here, because the base-screen drawer hooks return early
 * for creative screens.
 */
package com.elbeto.extraenvanter.mixin;

import com.elbeto.extraenvanter.client.DrawerInput;
import com.elbeto.extraenvanter.client.ModuleLayoutManager;
import com.elbeto.extraenvanter.screen.slot.BeltModuleSlot;
import com.elbeto.extraenvanter.screen.slot.UpgradeSlot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Yaratıcı envanterde belt slotlarını gösterir ve tıklamaları inventoryMenu'ye yönlendirir
@Mixin(CreativeModeInventoryScreen.class)
public abstract class CreativeModeInventoryScreenMixin {

    // Sekme değişince inventoryMenu'nun belt slotlarını ekranın menüsüne ekle
    @Inject(method = "selectTab(Lnet/minecraft/world/item/CreativeModeTab;)V", at = @At("TAIL"))
    private void extraenvanter$attachBeltSlots(CreativeModeTab tab, CallbackInfo ci) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        // Slots are unwrapped before the check. Once any belt-type slot is present, selecting a
        // tab again adds no duplicates.
        for (Slot s : screen.getMenu().slots) if (extraenvanter$isBeltSlot(ModuleLayoutManager.unwrapSlot(s))) return; // belt slot zaten var
        // Menünün kendi slot instance'larını değil, inventoryMenu instance'larını kullan
        for (Slot s : player.inventoryMenu.slots) if (extraenvanter$isBeltSlot(s)) screen.getMenu().slots.add(s);
    }

    // Slot oyuncu envanterine mi ait?
    private static boolean extraenvanter$isRealPlayerSlot(Slot s) {
        // True for any slot over the player's Inventory, including hotbar, armor and offhand.
        return s.container instanceof Inventory;
    }

    // Belt ve oyuncu slotu tıklamalarını inventoryMenu üzerinden işle
    @Inject(
            method = "slotClicked(Lnet/minecraft/world/inventory/Slot;IILnet/minecraft/world/inventory/ClickType;)V", at = @At("HEAD"), cancellable = true
    )
    private void extraenvanter$routeBeltClickToInventoryMenu(Slot slot, int slotId, int button, ClickType clickType, CallbackInfo ci) {
        // A null slot, as for a click outside any slot, is left to vanilla.
        if (slot == null) return;
        Slot target = ModuleLayoutManager.unwrapSlot(slot);
        // Other slots, such as the creative item grid, keep vanilla creative handling.
        if (!extraenvanter$isBeltSlot(target) && !extraenvanter$isRealPlayerSlot(target)) return;
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.gameMode == null) return;
        int inventoryMenuIndex = extraenvanter$resolveInventoryMenuIndex(player, target);
        // A slot with no match in inventoryMenu has its click swallowed rather than passed to
        // vanilla.
        if (inventoryMenuIndex < 0) { ci.cancel(); return; }
        extraenvanter$clickLikeInventoryTab(minecraft, player, inventoryMenuIndex, target, button, clickType);
        ci.cancel();
    }

    // Envanter sekmesindeki gibi tıkla; atılan eşyaları yaratıcı moda bildir
    private static void extraenvanter$clickLikeInventoryTab(Minecraft minecraft, LocalPlayer player, int inventoryMenuIndex, Slot target, int button, ClickType clickType) {
        AbstractContainerMenu inventoryMenu = player.inventoryMenu;
        // Throwing from a filled slot with button 0 removes one item. Other buttons remove up to
        // the max stack size. For example, 40 of a 64-stack item with button 1 removes all 40 and
        // leaves the slot empty.
        if (clickType == ClickType.THROW && target.hasItem()) {
            ItemStack thrown = target.remove(button == 0 ? 1 : target.getItem().getMaxStackSize()); // button 0 tek eşya, diğerleri tüm yığın
            ItemStack remaining = target.getItem();
            player.drop(thrown, true);
            minecraft.gameMode.handleCreativeModeItemDrop(thrown);
            // Sends the slot's new contents for its inventoryMenu index, so the server's copy
            // matches what remains.
            minecraft.gameMode.handleCreativeModeItemAdd(remaining, inventoryMenuIndex);
            return;
        }
        // Throwing over an empty slot while carrying a stack drops the carried stack and clears
        // it.
        if (clickType == ClickType.THROW && !inventoryMenu.getCarried().isEmpty()) {
            ItemStack carried = inventoryMenu.getCarried();
            player.drop(carried, true);
            minecraft.gameMode.handleCreativeModeItemDrop(carried);
            inventoryMenu.setCarried(ItemStack.EMPTY);
            return;
        }
        // Any other click runs through inventoryMenu's normal click logic. broadcastChanges then
        // pushes the changed slots to that menu's listeners.
        inventoryMenu.clicked(inventoryMenuIndex, button, clickType, player);
        inventoryMenu.broadcastChanges();
    }

    // Slotu canlı inventoryMenu slotlarıyla eşleştir
    private static int extraenvanter$resolveInventoryMenuIndex(LocalPlayer player, Slot target) {
        AbstractContainerMenu inventoryMenu = player.inventoryMenu;
        // Fast path: attached belt slots and inventoryMenu's own slots sit at their own index
        // there.
        if (target.index >= 0 && target.index < inventoryMenu.slots.size() && inventoryMenu.slots.get(target.index) == target) return target.index;
        // Otherwise a slot with the same container and container slot is searched for. The result
        // is -1 if none exists.
        for (Slot s : inventoryMenu.slots) if (s.container == target.container && s.getContainerSlot() == target.getContainerSlot()) return s.index;
        return -1;
    }

    // Çekmece tıklama ve bırakma kancaları
    @Inject(method = "mouseClicked(DDI)Z", at = @At("HEAD"), cancellable = true)
    private void extraenvanter$drawerClick(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        // Unlike the base-screen hook, drawer clicks are handled here for the creative screen.
        DrawerInput.mouseClicked((AbstractContainerScreen<?>) (Object) this, mouseX, mouseY, button, cir);
    }

    @Inject(method = "mouseReleased(DDI)Z", at = @At("HEAD"), cancellable = true)
    private void extraenvanter$drawerRelease(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        // Ends a drawer drag started by the click hook above.
        DrawerInput.mouseReleased((AbstractContainerScreen<?>) (Object) this, mouseX, mouseY, button, cir);
    }

    // Belt alanına tıklama dışarı tıklama sayılmasın
    @Inject(method = "hasClickedOutside(DDIII)Z", at = @At("HEAD"), cancellable = true)
    private void extraenvanter$keepBeltAreaInside(double mouseX, double mouseY, int left, int top, int button, CallbackInfoReturnable<Boolean> cir) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
        // Uses the same screen-relative panel check as the other screens.
        if (ModuleLayoutManager.isInsideExtension(screen, (int) mouseX - left, (int) mouseY - top)) cir.setReturnValue(false);
    }

    // Belt, yükseltme ve crafting grid/sonuç slotları
    private static boolean extraenvanter$isBeltSlot(Slot s) {
        // Besides module and upgrade slots, this counts vanilla result slots and any slot over a
        // CraftingContainer. inventoryMenu's crafting grid and result are therefore attached and
        // routed as well.
        return s instanceof BeltModuleSlot
                || s instanceof UpgradeSlot
                || s instanceof ResultSlot
                || s.container instanceof CraftingContainer;
    }
}
