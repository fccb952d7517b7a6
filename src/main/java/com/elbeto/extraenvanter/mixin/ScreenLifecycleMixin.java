/*
 * Ties module drawer and layout state to the container screen lifecycle and to key presses. When
 * the survival inventory closes, drawer state and layout history are reset; when any other
 * container screen closes, only active drags are cancelled. Key presses are checked before the
 * screen's own handling unless a text field has focus.
 */
package com.elbeto.extraenvanter.mixin;

import com.mojang.blaze3d.platform.InputConstants;
import com.elbeto.extraenvanter.client.ControlDrawerState;
import com.elbeto.extraenvanter.client.EditModeState;
import com.elbeto.extraenvanter.client.LayoutHistoryState;
import com.elbeto.extraenvanter.client.ModuleInventoryToggleController;
import com.elbeto.extraenvanter.client.ModuleLayoutManager;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Container screens override removed() without calling Screen's, so the hooks sit on AbstractContainerScreen.
@Mixin(AbstractContainerScreen.class)
public abstract class ScreenLifecycleMixin {

    @Inject(method = "removed()V", at = @At("HEAD"))
    private void expandedinventory$clearEditModeWhenInventoryCloses(CallbackInfo ci) {
        // The survival inventory returns after its reset and never reaches the drag cancels below.
        if ((Object) this instanceof InventoryScreen) {
            ControlDrawerState.reset();
            LayoutHistoryState.clear();
            return;
        }

        if ((Object) this instanceof AbstractContainerScreen) {
            EditModeState.cancelAllDrags();
            ControlDrawerState.cancelAllDrags();
        }
    }

    @Inject(method = "keyPressed(III)Z", at = @At("HEAD"), cancellable = true)
    private void expandedinventory$closeDrawerBeforeInventory(int keyCode, int scanCode, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        // A focused EditBox keeps the key, so typing the toggle key or Escape in a search field is
        // not taken.
        if (!((Object) this instanceof AbstractContainerScreen<?> containerScreen) || expandedinventory$hasFocusedTextField())
            return;

        // After a successful toggle the layout and controls are rebuilt at once, and the key is
        // consumed so the screen's own key handling does not also act on it.
        if (ModuleInventoryToggleController.keyMapping().matches(keyCode, scanCode) && ModuleInventoryToggleController.toggleFromContainerScreen(containerScreen)) {
            ModuleLayoutManager.applyLayout(containerScreen);
            ModuleLayoutManager.refreshControls(containerScreen);
            cir.setReturnValue(true);
            return;
        }

        // The first Escape only collapses an expanded drawer menu and keeps the screen open; the
        // next Escape falls through to vanilla.
        if (keyCode == InputConstants.KEY_ESCAPE && ControlDrawerState.isOpen() && ControlDrawerState.isMenuBodyExpanded()) {
            ControlDrawerState.setMenuBodyExpanded(false);
            cir.setReturnValue(true);
        }
    }

    @Unique
    private boolean expandedinventory$hasFocusedTextField() {
        // canConsumeInput is true only for a box that is visible, focused and editable.
        for (GuiEventListener child : ((Screen) (Object) this).children())
            if (child instanceof EditBox editBox && editBox.canConsumeInput())
                return true;
        return false;
    }
}
