// Stand-in of Sophisticated Storage's storage screen for the stand-in game.
package net.p3pp3rf1y.sophisticatedstorage.client.gui;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.p3pp3rf1y.sophisticatedstorage.common.gui.StorageContainerMenu;

/**
 * Unlike Sophisticated Storage's screen, it draws no upgrade tabs.
 */
public class StorageScreen extends AbstractContainerScreen<StorageContainerMenu> {
    public StorageScreen(StorageContainerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }
}
