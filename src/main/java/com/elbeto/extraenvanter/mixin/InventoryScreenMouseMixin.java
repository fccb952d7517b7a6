/*
 * Hooks the survival inventory screen so that module drawer input, drawing and hit tests run
 * beside vanilla's. Each hook passes this screen, cast to InventoryScreen, to a client helper, and
 * the constructor exists only because the mixin extends the screen's superclass.
 */
package com.elbeto.extraenvanter.mixin;

import com.elbeto.extraenvanter.client.DrawerInput;
import com.elbeto.extraenvanter.client.ModuleLayoutManager;
import com.elbeto.extraenvanter.client.ModulePanelRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mouse press and release go to DrawerInput first. Because it receives the cancellable callback,
 * it can consume the event before vanilla handles it. The survival inventory's own surface
 * (drawer and crafting panel) is drawn after its background, and a click in its module area is
 * not a click outside.
 */
@Mixin(InventoryScreen.class)
abstract public class InventoryScreenMouseMixin extends EffectRenderingInventoryScreen<InventoryMenu> {

    private InventoryScreenMouseMixin(InventoryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void extraenvanter$startDrag(double mouseX, double mouseY, int buttonNum, CallbackInfoReturnable<Boolean> cir) {
        // DrawerInput decides whether to consume the press through cir; if it sets no return
        // value, vanilla's mouseClicked runs.
        DrawerInput.mouseClicked((InventoryScreen) (Object) this, mouseX, mouseY, buttonNum, cir);
    }

    @Inject(method = "mouseReleased", at = @At("HEAD"), cancellable = true)
    private void extraenvanter$finishDrag(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        DrawerInput.mouseReleased((InventoryScreen) (Object) this, mouseX, mouseY, button, cir);
    }

    @Inject(method = "renderBg", at = @At("TAIL"))
    private void extraenvanter$renderSurface(GuiGraphics graphics, float partialTick, int mouseX, int mouseY, CallbackInfo ci) {
        // Runs at the tail of renderBg, so the surface is painted over the vanilla background but
        // before the slots and items that are drawn later in the frame.
        ModulePanelRenderer.renderInventorySurface((InventoryScreen) (Object) this, graphics);
    }

    @Inject(method = "hasClickedOutside", at = @At("HEAD"), cancellable = true)
    private void extraenvanter$keepModuleAreaInside(double mouseX, double mouseY, int left, int top, int button, CallbackInfoReturnable<Boolean> cir) {
        // Coordinates are made relative to the passed left and top with the doubles truncated, so
        // mouseX 250.7 with left 100 gives 150. Outside the extension, vanilla's own test still
        // decides.
        if (ModuleLayoutManager.isInsideExtension((InventoryScreen) (Object) this, (int) mouseX - left, (int) mouseY - top)) cir.setReturnValue(false);
    }
}
