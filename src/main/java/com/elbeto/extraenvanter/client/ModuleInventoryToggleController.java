/*
 * Flips the module inventory of the container behind a menu or screen, bound to a key that
 * defaults to M. A toggle changes the flag on the client container and then sends the new value in
 * a SetModuleInventoryEnabledPacket; false means nothing was toggled.
 */
package com.elbeto.extraenvanter.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.net.SetModuleInventoryEnabledPacket;

import dev.architectury.registry.client.keymappings.KeyMappingRegistry;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class ModuleInventoryToggleController {
    /**
     * The first and last strings are translation keys for the key's name and its category.
     */
    private static final KeyMapping TOGGLE_KEY = new KeyMapping(
            "key.expandedinventory.toggle_module_inventory",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_M,
            "key.categories.expandedinventory"
    );

    private ModuleInventoryToggleController() {}

    public static void register() {
        KeyMappingRegistry.register(TOGGLE_KEY);
    }

    public static KeyMapping keyMapping() { return TOGGLE_KEY; }

    public static boolean toggle(AbstractContainerMenu menu) {
        // A menu without a belt-backed container gives false.
        return BeltBackedContainer.forMenu(menu).map(ModuleInventoryToggleController::toggle).orElse(false);
    }

    public static boolean toggle(BeltBackedContainer container) {
        // Without an equipped belt nothing changes and no packet is sent.
        if (!container.hasEquippedBelt()) return false;
        boolean enabled = !container.isModuleInventoryEnabled();
        // The local container is updated before the packet is sent.
        container.setModuleInventoryEnabled(enabled);
        SetModuleInventoryEnabledPacket.send(enabled);
        return true;
    }

    public static boolean toggleFromContainerScreen(AbstractContainerScreen<?> screen) {
        Minecraft client = Minecraft.getInstance();
        // Acts only when a player exists and the given screen is the one shown now; otherwise it
        // returns false.
        if (client.player == null || client.screen != screen) return false;
        return ModuleLayoutManager.containerOf(screen).map(ModuleInventoryToggleController::toggle).orElse(false);
    }
}
