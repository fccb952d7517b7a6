/*
 * Carries the mod's packets over Architectury networking on NeoForge. register derives an id for
 * each message class under the channel, stores that id with the encoder keyed by class, and wires
 * a receiver that decodes the buffer and passes the message to its handler. sendToServer and
 * sendToPlayer look up the message's class, encode into a fresh registry-aware buffer and send
 * under the stored id, so every message class must be registered before it is sent.
 */
package com.elbeto.extraenvanter.neoforge.net;

import com.elbeto.extraenvanter.net.PacketTransport;

import dev.architectury.networking.NetworkManager;
import dev.architectury.platform.Platform;
import dev.architectury.utils.Env;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Mevcut paketleri Architectury üzerinden NeoForge özel yük türleri olarak taşır. */
public final class NeoForgePacketTransport implements PacketTransport {

    private final String channel;
    /**
     * Keyed by the exact runtime class; entryFor does no subclass lookup.
     */
    private final Map<Class<?>, Registered<?>> registered = new ConcurrentHashMap<>();

    public NeoForgePacketTransport(ResourceLocation channel) {
        this.channel = channel.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void register(Direction direction, Class<T> type,
                             BiConsumer<T, FriendlyByteBuf> encoder,
                             Function<FriendlyByteBuf, T> decoder,
                             BiConsumer<T, Supplier<NetworkManager.PacketContext>> handler) {
        ResourceLocation id = idFor(type);
        // putIfAbsent allows one registration per class. A second register of the same type throws
        // before any receiver is wired.
        if (registered.putIfAbsent(type, new Registered<>(id, encoder)) != null) {
            throw new IllegalStateException("Paket iki kez kaydedildi: " + type.getName());
        }

        NetworkManager.NetworkReceiver<RegistryFriendlyByteBuf> receiver = (buf, context) -> {
            T message = decoder.apply(buf);
            // The context is wrapped in a supplier only to fit the handler's signature.
            handler.accept(message, () -> context);
        };

        if (direction == Direction.TO_SERVER) {
            NetworkManager.registerReceiver(NetworkManager.c2s(), id, receiver);
            return;
        }

        // Server-to-client packets get a receiver only on the client. A dedicated server only
        // declares the payload type so that it can send it.
        if (Platform.getEnvironment() == Env.CLIENT) {
            NetworkManager.registerReceiver(NetworkManager.s2c(), id, receiver);
        } else {
            NetworkManager.registerS2CPayloadType(id);
        }
    }

    @Override
    public <T> void sendToServer(T message) {
        Registered<T> entry = entryFor(message);
        // Registry access comes from the client's live connection, so this throws
        // IllegalStateException when not connected.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), ClientAccess.registryAccess());
        entry.encoder().accept(message, buf);
        NetworkManager.sendToServer(entry.id(), buf);
    }

    @Override
    public <T> void sendToPlayer(ServerPlayer player, T message) {
        Registered<T> entry = entryFor(message);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        entry.encoder().accept(message, buf);
        NetworkManager.sendToPlayer(player, entry.id(), buf);
    }

    @SuppressWarnings("unchecked")
    private <T> Registered<T> entryFor(T message) {
        Registered<T> entry = (Registered<T>) registered.get(message.getClass());
        if (entry == null) {
            throw new IllegalArgumentException("Kayitli olmayan paket: " + message.getClass().getName());
        }
        return entry;
    }

    private ResourceLocation idFor(Class<?> type) {
        // The id is a name-based UUID of the fully qualified class name with the dashes stripped.
        // For example, channel expandedinventory:main gives expandedinventory:main/ followed by 32
        // hex digits, so renaming or moving a packet class changes its id on the wire.
        String uuid = UUID.nameUUIDFromBytes(type.getName().getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        return ResourceLocation.parse(channel + "/" + uuid);
    }

    private record Registered<T>(ResourceLocation id, BiConsumer<T, FriendlyByteBuf> encoder) {}

    /**
     * Client-only classes are referenced only here, and the JVM loads this nested class on first
     * use, which comes from sendToServer.
     */
    private static final class ClientAccess {
        static RegistryAccess registryAccess() {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection == null) throw new IllegalStateException("Sunucuya bagli degil; paket gonderilemez");
            return connection.registryAccess();
        }
    }
}
