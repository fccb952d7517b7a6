package com.elbeto.extraenvanter.net;

import dev.architectury.networking.NetworkManager;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers ExtraEnvanter packet types on a network bus and sends them over that bus. The default
 * instance is backed by an Architectury {@code NetworkChannel}; another implementation can be installed
 * through {@link ExtraEnvanterNetwork#installTransport(PacketTransport)} before packets are registered.
 */
public interface PacketTransport {

    /**
     * Registers a packet type's encode/decode/handle handlers on this transport's bus.
     *
     * @param direction the packet's semantic role
     */
    <T> void register(
            Direction direction,
            Class<T> type,
            BiConsumer<T, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, T> decoder,
            BiConsumer<T, Supplier<NetworkManager.PacketContext>> handler
    );

    /** Sends {@code message} from the client to the server. */
    <T> void sendToServer(T message);

    /** Sends {@code message} from the server to a specific {@code player}. */
    <T> void sendToPlayer(ServerPlayer player, T message);

    /** The semantic role of a packet. */
    enum Direction {
        /** Client->server packet. */
        TO_SERVER,
        /** Server->client packet. */
        TO_CLIENT
    }
}
