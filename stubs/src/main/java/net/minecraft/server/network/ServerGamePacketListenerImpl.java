// Stand-in of Minecraft's server packet listener for the stand-in game: the creative slot write.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** A creative client writes a stack into an inventory menu slot; the server accepts slots 1 to 45. */
    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        if (!player.isCreative()) return;
        int slot = packet.slotNum();
        ItemStack stack = packet.itemStack();
        boolean inRange = slot >= 1 && slot <= 45;
        boolean validCount = stack.isEmpty() || stack.getCount() <= stack.getMaxStackSize();
        if (inRange && validCount) {
            player.inventoryMenu.getSlot(slot).setByPlayer(stack);
            player.inventoryMenu.broadcastChanges();
        }
    }
}
