/*
 * Moves the FTB Library sidebar button group beside the control drawer while a container screen is
 * open with the drawer open. At the head of render it computes an offset from the drawer bounds,
 * pushes a pose translated by that offset and notes that it did. The mouse arguments are reduced
 * by the same offset so hover checks match the drawn spot. At the tail it pops the pose, moves the
 * widget by the offset and stores its area in lastDrawnArea. The three unique fields carry this
 * state from head to tail of one render call, and @Pseudo lets the game load without error when
 * FTB Library is absent.
 */
package com.elbeto.extraenvanter.mixin;

import com.elbeto.extraenvanter.client.ControlDrawerState;
import com.elbeto.extraenvanter.client.ModuleLayoutManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.ftb.mods.ftblibrary.sidebar.SidebarGroupGuiButton", remap = false)
abstract public class FtbSidebarGroupGuiButtonMixin {
    /**
     * Pixels left between the drawer edge and the sidebar.
     */
    private static final int GAP = 2;

    @Shadow(remap = false)
    public static Rect2i lastDrawnArea;

    @Unique
    private int expandedinventory$offsetX;
    @Unique
    private int expandedinventory$offsetY;
    /**
     * Set only after pushPose, so the tail hook pops exactly the pose it pushed and leaves the
     * pose stack balanced otherwise.
     */
    @Unique
    private boolean expandedinventory$translated;

    @Inject(method = "render", at = @At("HEAD"), remap = false)
    private void expandedinventory$positionSidebar(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Reset on each call so an early return leaves zero offsets, which makes the mouse
        // adjustments no-ops and skips the tail work.
        expandedinventory$offsetX = 0;
        expandedinventory$offsetY = 0;
        expandedinventory$translated = false;

        Screen currentScreen = Minecraft.getInstance().screen;
        if (!(currentScreen instanceof AbstractContainerScreen<?> containerScreen) || !ControlDrawerState.isOpen())
            return;

        AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) containerScreen;
        ModuleLayoutManager.ModuleBounds drawerBounds = ModuleLayoutManager.controlDrawerBounds(containerScreen);
        int drawerX = accessor.extraenvanter$getLeftPos() + drawerBounds.x();
        int drawerY = accessor.extraenvanter$getTopPos() + drawerBounds.y();

        // With the menu body expanded the sidebar goes right of the drawer, so a drawer at x 110
        // with width 60 gives 110 + 60 + 2 = 172; when collapsed it goes below, at drawer y plus
        // height plus 2.
        if (ControlDrawerState.isMenuBodyExpanded()) {
            expandedinventory$offsetX = drawerX + drawerBounds.width() + GAP;
            expandedinventory$offsetY = drawerY;
        } else {
            expandedinventory$offsetX = drawerX;
            expandedinventory$offsetY = drawerY + drawerBounds.height() + GAP;
        }

        graphics.pose().pushPose();
        graphics.pose().translate(expandedinventory$offsetX, expandedinventory$offsetY, 0F);
        expandedinventory$translated = true;
    }

    /**
     * Index 2 is mouseX because local 0 is this and local 1 is graphics; index 3 below is mouseY.
     */
    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true, index = 2, remap = false)
    private int expandedinventory$translateMouseX(int mouseX) {
        return mouseX - expandedinventory$offsetX;
    }

    @ModifyVariable(method = "render", at = @At("HEAD"), argsOnly = true, index = 3, remap = false)
    private int expandedinventory$translateMouseY(int mouseY) {
        return mouseY - expandedinventory$offsetY;
    }

    @Inject(method = "render", at = @At("TAIL"), remap = false)
    private void expandedinventory$finishSidebarPosition(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!expandedinventory$translated)
            return;

        graphics.pose().popPose();
        AbstractWidget widget = (AbstractWidget) (Object) this;
        widget.setPosition(widget.getX() + expandedinventory$offsetX, widget.getY() + expandedinventory$offsetY);
        lastDrawnArea = new Rect2i(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
    }
}
