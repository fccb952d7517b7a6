/*
 * Widens the container width that the effect screen reads when it decides whether and where to
 * draw status effect icons, so the icons sit past the module panel while a belt is equipped.
 */
package com.elbeto.extraenvanter.mixin;

import com.elbeto.extraenvanter.client.ModuleLayoutManager;

import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(EffectRenderingInventoryScreen.class)
abstract public class EffectRenderingInventoryScreenMixin {

    @Redirect(
            method = {"canSeeEffects()Z", "renderEffects(Lnet/minecraft/client/gui/GuiGraphics;II)V"},
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/gui/screens/inventory/EffectRenderingInventoryScreen;imageWidth:I", opcode = Opcodes.GETFIELD)
    )
    private int extraenvanter$shiftEffectIconsPastModulePanel(EffectRenderingInventoryScreen<?> instance) {
        // Both redirected methods get the same value, so the space check in canSeeEffects and the
        // draw position in renderEffects agree; for example, a width of 176 and a clearance of 30
        // give 206.
        int imageWidth = ((AbstractContainerScreenAccessor) instance).extraenvanter$getImageWidth();
        if (ModuleLayoutManager.hasEquippedBelt(instance))
            return imageWidth + ModuleLayoutManager.effectIconClearance(instance);
        return imageWidth;
    }
}
