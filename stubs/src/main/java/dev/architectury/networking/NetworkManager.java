// Stand-in of Architectury's NetworkManager for the stand-in game: packets cross the loopback as bytes.
package dev.architectury.networking;

import dev.architectury.utils.Env;
import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import standin.game.Game;

public final class NetworkManager {
    private static final Map<Side, Map<ResourceLocation, NetworkReceiver<RegistryFriendlyByteBuf>>> RECEIVERS =
            Map.of(Side.C2S, new HashMap<>(), Side.S2C, new HashMap<>());

    private NetworkManager() {}

    public static Side c2s() { return Side.C2S; }
    public static Side s2c() { return Side.S2C; }

    public static void registerReceiver(Side side, ResourceLocation id, NetworkReceiver<RegistryFriendlyByteBuf> receiver) {
        if (RECEIVERS.get(side).putIfAbsent(id, receiver) != null) throw new IllegalStateException("Receiver registered twice: " + id);
    }

    /** A dedicated server only declares the payload; this client-side game never calls it. */
    public static void registerS2CPayloadType(ResourceLocation id) {
    }

    public static void sendToServer(ResourceLocation id, RegistryFriendlyByteBuf buf) {
        Game game = Game.current();
        deliver(Side.C2S, id, buf, game.serverPlayer(), Env.SERVER, game::queueServer);
    }

    public static void sendToPlayer(ServerPlayer player, ResourceLocation id, RegistryFriendlyByteBuf buf) {
        Game game = Game.current();
        deliver(Side.S2C, id, buf, game.clientPlayer(), Env.CLIENT, game::queueClient);
    }

    /** Copies the written bytes, as a connection would, and hands them to the other side's receiver. */
    private static void deliver(Side side, ResourceLocation id, RegistryFriendlyByteBuf buf, Player player, Env env,
                                java.util.function.Consumer<Runnable> queue) {
        NetworkReceiver<RegistryFriendlyByteBuf> receiver = RECEIVERS.get(side).get(id);
        if (receiver == null) throw new IllegalStateException("No " + side + " receiver for " + id);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.unwrap().readBytes(bytes);
        Game.current().countPacket(side, id);
        // The receiver runs inside this send call on the copied bytes, whereas in Architectury it
        // runs when the packet arrives over the connection. The context always reports
        // RegistryAccess.EMPTY, where Architectury gives the game's registries.
        receiver.receive(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), RegistryAccess.EMPTY), new PacketContext() {
            @Override public Player getPlayer() { return player; }
            @Override public void queue(Runnable runnable) { queue.accept(runnable); }
            @Override public Env getEnvironment() { return env; }
            @Override public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
        });
    }

    public enum Side { S2C, C2S }

    @FunctionalInterface
    public interface NetworkReceiver<T> {
        void receive(T value, PacketContext context);
    }

    public interface PacketContext {
        Player getPlayer();

        void queue(Runnable runnable);

        Env getEnvironment();

        RegistryAccess registryAccess();
    }
}
