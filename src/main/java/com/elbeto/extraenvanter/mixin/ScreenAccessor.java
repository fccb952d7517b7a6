/*
 * Generated accessors for a Screen's width, height and renderables field; the renderables getter
 * returns the screen's list object itself rather than a copy.
 */
package com.elbeto.extraenvanter.mixin;

import java.util.List;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Screen.class)
public
interface ScreenAccessor {
    @Accessor("width")
    int extraenvanter$getScreenWidth();

    @Accessor("height")
    int extraenvanter$getScreenHeight();

    @Accessor("renderables")
    List<Renderable> extraenvanter$getRenderables();
}
