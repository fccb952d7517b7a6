/*
 * Client-to-server packet carrying one on/off flag for custom placement. The flag crosses as a
 * single boolean byte. The server handler, queued to the game thread, writes it onto the layout of
 * the player's open belt-backed container and persists. Nothing happens if the player has no such
 * container open or the container has no layout.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.inventory.BeltBackedContainer;

import dev.architectury.networking.NetworkManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Oyuncunun özel yerleşim kontrolünü sunucu etkin layout'una kaydetmesi icin gönderilir. */
public final class SetCustomPlacementEnabledPacket {

    private final boolean enabled;

    public SetCustomPlacementEnabledPacket(final boolean enabled) {
        this.enabled = enabled;
    }

    /** özel yerleşimin güncel durumunu sunucudaki layout'a yazdirir. */
    public static void send(final boolean enabled) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new SetCustomPlacementEnabledPacket(enabled));
    }

    public static void encode(final SetCustomPlacementEnabledPacket packet, final FriendlyByteBuf buf) {
        // readBoolean in decode mirrors this one-byte write.
        buf.writeBoolean(packet.enabled);
    }

    public static SetCustomPlacementEnabledPacket decode(final FriendlyByteBuf buf) {
        return new SetCustomPlacementEnabledPacket(buf.readBoolean());
    }

    public static void handle(final SetCustomPlacementEnabledPacket packet, final Supplier<NetworkManager.PacketContext> contextSupplier) {
        final NetworkManager.PacketContext context = contextSupplier.get();
        // Queued so the container state is changed on the game thread, not the network thread.
        context.queue(() -> {
            final Player player = context.getPlayer();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            BeltBackedContainer.forMenu(serverPlayer.containerMenu).ifPresent(container -> container.layout().ifPresent(layout -> {
                // The flag is stored without any check, and persistLayout runs on every accepted
                // packet whatever the previous flag value was.
                layout.setCustomPlacementEnabled(packet.enabled);
                container.persistLayout();
            }));
        });
    }
}
