/*
 * Applies the module-panel inside check to the crafting table screen. Clicks inside the extension
 * report false from hasClickedOutside, and all other clicks get the screen's own result.
 */
package com.elbeto.extraenvanter.mixin;

import com.elbeto.extraenvanter.client.ModuleLayoutManager;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CraftingScreen.class)
public abstract class CraftingScreenMixin {

    // Çalışma masası ekranında modül paneline tıklama dışarı tıklama sayılmasın
    @Inject(method = "hasClickedOutside(DDIII)Z", at = @At("HEAD"), cancellable = true)
    private void extraenvanter$allowModulePanelClicks(double mouseX, double mouseY, int left, int top, int button, CallbackInfoReturnable<Boolean> cir) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
        // The offsets are screen-relative. Without this, a click on the panel would be treated as
        // a click outside the window.
        if (ModuleLayoutManager.isInsideExtension(screen, (int) mouseX - left, (int) mouseY - top)) cir.setReturnValue(false);
    }
}
