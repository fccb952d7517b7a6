// Stand-in of Minecraft's client game mode for the stand-in game: clicks run on the client menu and go to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import standin.game.Game;

public class MultiPlayerGameMode {
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (containerId != menu.containerId) return;
        menu.clicked(slotId, button, clickType, player);
        Game.current().sendClick(containerId, slotId, button, clickType);
    }

    /** A creative client writes an inventory menu slot on the server. */
    public void handleCreativeModeItemAdd(ItemStack stack, int slotId) {
        Game.current().sendCreativeSlot(slotId, stack.copy());
    }

    public void handleCreativeModeItemDrop(ItemStack stack) {
        Game.current().sendCreativeSlot(-1, stack.copy());
    }
}
