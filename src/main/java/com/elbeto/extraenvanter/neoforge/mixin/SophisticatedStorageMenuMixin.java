/*
 * Hooks the end of the targeted storage menu's slot setup and appends this mod's belt slots and
 * portable crafting slots through the menu's own addExtraSlot. With @Pseudo and remapping off, the
 * mixin can name a target class that may not be present at runtime.
 */
package com.elbeto.extraenvanter.neoforge.mixin;

import com.elbeto.extraenvanter.inventory.PortableCraftingMenu;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Sophisticated depolama menüsüne belt yuvalarını ve taşınabilir tezgâhı ekler. */
@Pseudo
@Mixin(targets = "net/p3pp3rf1y/sophisticatedcore/common/gui/StorageContainerMenuBase", remap = false)
public abstract class SophisticatedStorageMenuMixin {

    @Shadow(remap = false)
    @Final
    protected Player player;

    @Shadow(remap = false)
    protected abstract void addExtraSlot(Slot slot);

    @Inject(method = "addStorageInventorySlots", at = @At("TAIL"), remap = false)
    private void extraenvanter$addBeltSlots(CallbackInfo ci) {
        // Menus that do not implement PortableCraftingMenu are left untouched. Each install has
        // its own guard flag, so a repeated call adds nothing twice, and belt slots are always
        // added before the crafting slots.
        if (!((Object) this instanceof PortableCraftingMenu menu)) return;
        if (!menu.extraenvanter$hasBeltSlots()) {
            menu.extraenvanter$installBeltSlots(player, this::addExtraSlot);
        }
        if (!menu.extraenvanter$hasPortableCrafting()) {
            menu.extraenvanter$installPortableCrafting(player, this::addExtraSlot);
        }
    }
}
