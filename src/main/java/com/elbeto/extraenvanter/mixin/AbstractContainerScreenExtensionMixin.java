/*
 * Client hooks on every container screen for the module panel. Before each click, module slots are
 * laid out by ModuleLayoutManager, and then drawer clicks and releases go to DrawerInput, which
 * may set the result and cancel. After render, drawer tooltips are drawn. Clicks inside the module
 * extension are not counted as clicks outside the window. The player inventory and creative
 * screens are left out of drawer input here; creative handles it in its own mixin.
 */
package com.elbeto.extraenvanter.mixin;

import com.elbeto.extraenvanter.client.DrawerInput;
import com.elbeto.extraenvanter.client.ModuleLayoutManager;
import com.elbeto.extraenvanter.client.ModulePanelRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Konteyner ekranlarında modül panelleri için tıklama ve çizim kancaları. */
@Mixin(AbstractContainerScreen.class)
public abstract class AbstractContainerScreenExtensionMixin {
    // Tıklamadan önce modül slotlarını konumlandır.
    @Inject(method = "mouseClicked(DDI)Z", at = @At("HEAD"), cancellable = true)
    private void extraenvanter$positionModuleSlotsBeforeClick(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
        // The layout is applied before the screen-type check, so module slot positions are current
        // for every screen, including inventory and creative, when vanilla hit-tests the click.
        ModuleLayoutManager.applyLayout(screen);
        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) return;
        // DrawerInput receives cir so it can consume the click by setting a return value.
        DrawerInput.mouseClicked(screen, mouseX, mouseY, button, cir);
    }

    // Çekmece sürüklemesini bitir.
    @Inject(method = "mouseReleased(DDI)Z", at = @At("HEAD"), cancellable = true)
    private void extraenvanter$finishDrawerDrag(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) return;
        DrawerInput.mouseReleased(screen, mouseX, mouseY, button, cir);
    }

    // Çekmece ipuçlarını çiz.
    @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", at = @At("TAIL"))
    private void extraenvanter$renderDrawerTooltips(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Runs at TAIL, so the tooltips are drawn over everything the screen has rendered.
        ModulePanelRenderer.renderDrawerTooltips((AbstractContainerScreen<?>) (Object) this, graphics, mouseX, mouseY);
    }

    // Modül paneline tıklama dışarı tıklama sayılmasın.
    @Inject(method = "hasClickedOutside(DDIII)Z", at = @At("HEAD"), cancellable = true)
    private void extraenvanter$keepModuleAreaInside(double mouseX, double mouseY, int left, int top, int button, CallbackInfoReturnable<Boolean> cir) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
        // The mouse position is made relative to the screen origin. For example, mouseX 250 with
        // left 100 gives 150. Inventory screens and clicks outside the extension keep vanilla's
        // answer.
        if (screen instanceof InventoryScreen
                || !ModuleLayoutManager.isInsideExtension(screen, (int) mouseX - left, (int) mouseY - top)) return;
        // Returning false keeps vanilla from handling the click as one outside the window.
        cir.setReturnValue(false);
    }
}
