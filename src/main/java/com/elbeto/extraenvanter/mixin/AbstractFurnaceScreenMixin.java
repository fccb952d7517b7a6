/*
 * Applies the module-panel inside check to furnace-type screens' hasClickedOutside. A click inside
 * the panel, measured relative to the screen's left and top, is reported as inside. Any other
 * click keeps the furnace screen's own result.
 */
package com.elbeto.extraenvanter.mixin;

import com.elbeto.extraenvanter.client.ModuleLayoutManager;

import net.minecraft.client.gui.screens.inventory.AbstractFurnaceScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractFurnaceScreen.class)
public abstract class AbstractFurnaceScreenMixin {
    // Fırın ekranında modül paneline tıklama dışarı tıklama sayılmasın
    @Inject(method = "hasClickedOutside(DDIII)Z", at = @At("HEAD"), cancellable = true)
    private void extraenvanter$allowFurnaceModulePanelClicks(double mouseX, double mouseY, int left, int top, int button, CallbackInfoReturnable<Boolean> cir) {
        AbstractFurnaceScreen<?> screen = (AbstractFurnaceScreen<?>) (Object) this;
        // For example, mouseY 140 with top 60 checks panel row 80.
        if (!ModuleLayoutManager.isInsideExtension(screen, (int) mouseX - left, (int) mouseY - top)) return;
        cir.setReturnValue(false);
    }
}
