package com.elbeto.extraenvanter.mixin;

import com.elbeto.extraenvanter.client.DrawerInput;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mouse press and release go to DrawerInput first. Because it receives the cancellable callback,
 * it can consume the event before vanilla handles it.
 */
@Mixin(InventoryScreen.class)
abstract public class InventoryScreenMouseMixin extends EffectRenderingInventoryScreen<InventoryMenu> {

    /**
     * Present only so the class compiles against its superclass; it is never called.
     */
    private InventoryScreenMouseMixin(InventoryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void extraenvanter$startDrag(double mouseX, double mouseY, int buttonNum, CallbackInfoReturnable<Boolean> cir) {
        DrawerInput.mouseClicked((AbstractContainerScreen<?>) (InventoryScreen) (Object) this, mouseX, mouseY, buttonNum, cir);
    }

    @Inject(method = "mouseReleased", at = @At("HEAD"), cancellable = true)
    private void extraenvanter$finishDrag(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        DrawerInput.mouseReleased((AbstractContainerScreen<?>) (InventoryScreen) (Object) this, mouseX, mouseY, button, cir);
    }
}
