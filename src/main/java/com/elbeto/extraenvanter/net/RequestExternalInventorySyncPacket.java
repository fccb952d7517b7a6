/*
 * A request with no fields, used by the client to ask the server for a new
 * SyncExternalCraftingPacket. The server answers only when the player's open menu is not the
 * inventory menu and has at least 36 slots backed by the player's Inventory. Otherwise the request
 * is dropped with no reply.
 */
package com.elbeto.extraenvanter.net;

import dev.architectury.networking.NetworkManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/**
 * Client-to-server request for a fresh {@link SyncExternalCraftingPacket}
 * while another container showing the full player inventory is open.
 */
public final class RequestExternalInventorySyncPacket {
    public static void send() {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new RequestExternalInventorySyncPacket());
    }

    /**
     * The packet has no fields, so encode writes nothing and decode only makes a new instance.
     */
    public static void encode(RequestExternalInventorySyncPacket packet, FriendlyByteBuf buf) {
    }

    public static RequestExternalInventorySyncPacket decode(FriendlyByteBuf buf) {
        return new RequestExternalInventorySyncPacket();
    }

    public static void handle(
            RequestExternalInventorySyncPacket packet,
            Supplier<NetworkManager.PacketContext> ctx
    ) {
        NetworkManager.PacketContext context = ctx.get();
        // The task is queued so the menus are read on the game thread.
        context.queue(() -> {
            Player player = context.getPlayer();
            if (!(player instanceof ServerPlayer sp)) {
                return;
            }
            AbstractContainerMenu menu = sp.f_36096_;
            if (menu == sp.f_36095_ || !hasCompletePlayerInventory(sp)) {
                return;
            }
            SyncExternalCraftingPacket.send(sp);
        });
    }

    /**
     * Uses the same 36-slot rule as ExternalInventoryMenuClickPacket.hasCompletePlayerInventory,
     * applied to the player's open menu.
     */
    private static boolean hasCompletePlayerInventory(ServerPlayer player) {
        int inventorySlots = 0;
        for (Slot slot : player.f_36096_.f_38839_) {
            if (slot.f_40218_ instanceof Inventory) {
                inventorySlots++;
            }
        }
        return inventorySlots >= 36;
    }
}
