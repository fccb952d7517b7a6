/*
 * Mixin accessor that exposes AbstractContainerScreen's leftPos, topPos, imageWidth and
 * imageHeight fields, giving outside code the screen's origin and background size.
 */
package com.elbeto.extraenvanter.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

// Ekranın konum ve boyut alanlarına erişim
@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {
    @Accessor("leftPos")
    int extraenvanter$getLeftPos();

    @Accessor("topPos")
    int extraenvanter$getTopPos();

    @Accessor("imageWidth")
    int extraenvanter$getImageWidth();

    @Accessor("imageHeight")
    int extraenvanter$getImageHeight();
}
