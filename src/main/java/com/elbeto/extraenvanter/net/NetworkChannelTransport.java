/*
 * Adapts PacketTransport to an Architectury NetworkChannel by forwarding each call directly to it.
 * ExtraEnvanterNetwork builds it as the default transport when none was installed.
 */
package com.elbeto.extraenvanter.net;

import dev.architectury.networking.NetworkChannel;
import dev.architectury.networking.NetworkManager;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Satisfies {@link PacketTransport} by delegating to a live Architectury {@link NetworkChannel}. */
final class NetworkChannelTransport implements PacketTransport {
    private final NetworkChannel channel;

    NetworkChannelTransport(NetworkChannel channel) {
        this.channel = channel;
    }

    @Override
    public <T> void register(
            PacketTransport.Direction direction,
            Class<T> type,
            BiConsumer<T, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, T> decoder,
            BiConsumer<T, Supplier<NetworkManager.PacketContext>> handler
    ) {
        // The direction argument is not passed on. The channel registration takes only the type,
        // encoder, decoder and handler.
        channel.register(type, encoder, decoder, handler);
    }

    @Override
    public <T> void sendToServer(T message) {
        // Sends through the channel with no added checks of its own.
        channel.sendToServer(message);
    }

    @Override
    public <T> void sendToPlayer(ServerPlayer player, T message) {
        channel.sendToPlayer(player, message);
    }
}
