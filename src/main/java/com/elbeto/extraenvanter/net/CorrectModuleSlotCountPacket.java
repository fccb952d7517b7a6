/*
 * Server-to-client correction of one belt module slot's stack count in the client's open menu,
 * addressed by container id and absolute slot index. The client applies it in a queued task only
 * if the same menu is still open, the index is in range, the slot is a BeltModuleSlot and it holds
 * a non-empty stack.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.screen.slot.BeltModuleSlot;

import dev.architectury.networking.NetworkManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Sunucudaki gerçek yığın sayısını, istemcinin açık menüsündeki mutlak dizinli bir modül
 * yuvasına uygular.
 */
public final class CorrectModuleSlotCountPacket {

    private final int containerId;
    private final int absoluteSlotIndex;
    private final int trueCount;

    public CorrectModuleSlotCountPacket(int containerId, int absoluteSlotIndex, int trueCount) {
        this.containerId = containerId;
        this.absoluteSlotIndex = absoluteSlotIndex;
        this.trueCount = trueCount;
    }

    public static void send(ServerPlayer player, int containerId, int absoluteSlotIndex, int trueCount) {
        ExtraEnvanterNetwork.CHANNEL.sendToPlayer(player,
                new CorrectModuleSlotCountPacket(containerId, absoluteSlotIndex, trueCount));
    }

    public static void encode(CorrectModuleSlotCountPacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.containerId);
        buf.writeVarInt(packet.absoluteSlotIndex);
        buf.writeVarInt(packet.trueCount);
    }

    public static CorrectModuleSlotCountPacket decode(FriendlyByteBuf buf) {
        return new CorrectModuleSlotCountPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(CorrectModuleSlotCountPacket packet, Supplier<NetworkManager.PacketContext> contextSupplier) {
        NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            Player player = context.getPlayer();
            if (player == null) return;
            // A different container id means the targeted menu has been closed or replaced, so the
            // correction is dropped.
            if (player.containerMenu.containerId != packet.containerId) return;
            if (packet.absoluteSlotIndex < 0 || packet.absoluteSlotIndex >= player.containerMenu.slots.size()) return;

            Slot slot = player.containerMenu.getSlot(packet.absoluteSlotIndex);
            if (!(slot instanceof BeltModuleSlot)) return;
            ItemStack current = slot.getItem();
            if (current.isEmpty()) return;
            // The count is set on a copy, which is then written back with slot.set. For example, a
            // slot showing 64 with trueCount 200 ends up holding a copy with count 200.
            ItemStack corrected = current.copy();
            corrected.setCount(packet.trueCount);
            slot.set(corrected);
        });
    }
}
