/*
 * Client-to-server packet carrying one ARGB colour for the crafting panel. send wraps the value,
 * and encode writes it as a fixed four-byte int. The server handler, run on the game thread,
 * stores it on the layout of the player's open belt-backed container and persists the layout.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.inventory.BeltBackedContainer;

import dev.architectury.networking.NetworkManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Crafting panelinin renk secimini sunucuya gonderir; renk layout ile birlikte kaydedilir. */
public final class SetCraftingPanelColorPacket {

    private final int argb;

    public SetCraftingPanelColorPacket(final int argb) {
        this.argb = argb;
    }

    /** client'ta secilen rengi sunucuya gönderir. */
    public static void send(final int argb) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new SetCraftingPanelColorPacket(argb));
    }

    public static void encode(final SetCraftingPanelColorPacket packet, final FriendlyByteBuf buf) {
        // A fixed int keeps every colour at four bytes. Values with the top bit set, such as
        // 0xFF000000, are negative and would take five bytes as a VarInt.
        buf.writeInt(packet.argb);
    }

    public static SetCraftingPanelColorPacket decode(final FriendlyByteBuf buf) {
        return new SetCraftingPanelColorPacket(buf.readInt());
    }

    public static void handle(final SetCraftingPanelColorPacket packet, final Supplier<NetworkManager.PacketContext> contextSupplier) {
        final NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            final Player player = context.getPlayer();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            BeltBackedContainer.forMenu(serverPlayer.containerMenu).ifPresent(container -> container.layout().ifPresent(layout -> {
                // The value is stored exactly as received, and persistLayout runs for every packet
                // that reaches this point.
                layout.setCraftingPanelColor(packet.argb);
                container.persistLayout();
            }));
        });
    }
}
