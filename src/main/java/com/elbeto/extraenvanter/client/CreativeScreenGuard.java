/*
 * Reads the client's current screen to report whether the creative inventory is open, or the
 * player inventory with its recipe book shown.
 */
package com.elbeto.extraenvanter.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

/** Ortak ekran tespiti. */
public final class CreativeScreenGuard {
    private CreativeScreenGuard() {}

    public static boolean isCreativeScreenOpen() {
        return Minecraft.getInstance().screen instanceof CreativeModeInventoryScreen;
    }

    public static boolean isRecipeBookOpen() {
        // A null screen fails both instanceof tests, so each check then returns false.
        return Minecraft.getInstance().screen instanceof InventoryScreen screen
                && screen.getRecipeBookComponent().isVisible();
    }
}
