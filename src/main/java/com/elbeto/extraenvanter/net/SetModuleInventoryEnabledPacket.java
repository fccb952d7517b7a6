/*
 * Relays a single hide/show flag for the storage-module inventory from client to server as one
 * boolean. On the server, the flag is applied to the belt-backed menu the player has open, and the
 * container state is then saved.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.inventory.BeltBackedContainer;

import dev.architectury.networking.NetworkManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Client -> server request to apply the storage-module inventory hide/show state. */
public final class SetModuleInventoryEnabledPacket {
    private final boolean enabled;

    public SetModuleInventoryEnabledPacket(boolean enabled) {
        this.enabled = enabled;
    }

    public static void send(boolean enabled) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new SetModuleInventoryEnabledPacket(enabled));
    }

    public static void encode(SetModuleInventoryEnabledPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.enabled);
    }

    public static SetModuleInventoryEnabledPacket decode(FriendlyByteBuf buf) {
        return new SetModuleInventoryEnabledPacket(buf.readBoolean());
    }

    public static void handle(SetModuleInventoryEnabledPacket packet, Supplier<NetworkManager.PacketContext> contextSupplier) {
        NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            // Requests from anything other than a server player, or sent while no belt-backed menu
            // is open, are dropped.
            if (!(context.getPlayer() instanceof ServerPlayer player)) return;
            BeltBackedContainer.forMenu(player.containerMenu).ifPresent(container -> {
                if (!container.hasEquippedBelt()) {
                    return; // Nothing to toggle without an equipped belt.
                }
                // The flag is set before persistState so that the saved state includes the new
                // value.
                container.setModuleInventoryEnabled(packet.enabled);
                container.persistState();
            });
        });
    }
}
