// Stand-in of Architectury's NetworkChannel for the stand-in game: typed messages over NetworkManager.
package dev.architectury.networking;

import io.netty.buffer.Unpooled;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class NetworkChannel {
    private final ResourceLocation id;
    private final Map<Class<?>, Entry<?>> entries = new HashMap<>();

    private NetworkChannel(ResourceLocation id) {
        this.id = id;
    }

    public static NetworkChannel create(ResourceLocation id) {
        return new NetworkChannel(id);
    }

    public <T> void register(Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder,
                             BiConsumer<T, Supplier<NetworkManager.PacketContext>> handler) {
        String hex = UUID.nameUUIDFromBytes(type.getName().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        ResourceLocation packetId = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), id.getPath() + "/" + hex);
        entries.put(type, new Entry<>(packetId, encoder));
        NetworkManager.NetworkReceiver<RegistryFriendlyByteBuf> receiver = (buf, context) -> handler.accept(decoder.apply(buf), () -> context);
        NetworkManager.registerReceiver(NetworkManager.c2s(), packetId, receiver);
        NetworkManager.registerReceiver(NetworkManager.s2c(), packetId, receiver);
    }

    public <T> void sendToServer(T message) {
        Entry<T> entry = entry(message);
        NetworkManager.sendToServer(entry.id(), entry.encode(message));
    }

    public <T> void sendToPlayer(ServerPlayer player, T message) {
        Entry<T> entry = entry(message);
        NetworkManager.sendToPlayer(player, entry.id(), entry.encode(message));
    }

    @SuppressWarnings("unchecked")
    private <T> Entry<T> entry(T message) {
        Entry<T> entry = (Entry<T>) entries.get(message.getClass());
        if (entry == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName());
        return entry;
    }

    private record Entry<T>(ResourceLocation id, BiConsumer<T, FriendlyByteBuf> encoder) {
        RegistryFriendlyByteBuf encode(T message) {
            // Messages are encoded here with an empty registry access, whereas Architectury
            // encodes with the registries of the client connection or the target player.
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
            encoder.accept(message, buf);
            return buf;
        }
    }
}
