/*
 * Client-to-server packet carrying a map from module index to custom pixel position. encode sorts
 * the entries by index and writes a count followed by the index, x and y of each entry. decode
 * rejects counts outside 0 to CapacityMath.MAX_MODULES and rebuilds the map in wire order. The
 * server handler, on the game thread, passes the map to LayoutValidator.replaceCustomPositions for
 * the player's open belt-backed container and persists only when it returns true.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.logic.CapacityMath;
import com.elbeto.extraenvanter.logic.LayoutValidator;

import dev.architectury.networking.NetworkManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Client -> sunucu: modüllerin özel piksel konumlarini gönderir. */
public final class SetCustomLayoutPacket {

    /**
     * A LinkedHashMap keeps insertion order, which after decode is ascending index order from the
     * wire.
     */
    private final Map<Integer, LayoutData.PixelPosition> positions;

    public SetCustomLayoutPacket(final Map<Integer, LayoutData.PixelPosition> positions) {
        // The incoming map is copied into a new map, so later changes the caller makes to its own
        // map do not reach the packet.
        this.positions = new LinkedHashMap<>(positions);
    }

    /** özel düzeni sunucudaki aktif layout'a uygulanmak üzere gönderir. */
    public static void send(final Map<Integer, LayoutData.PixelPosition> positions) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new SetCustomLayoutPacket(positions));
    }

    public static void encode(final SetCustomLayoutPacket packet, final FriendlyByteBuf buf) {
        buf.writeVarInt(packet.positions.size());
        // Sorting makes the byte layout independent of the map's iteration order. For example,
        // {3:(10,20), 1:(5,5)} is written as 2, then 1,5,5, then 3,10,20.
        packet.positions.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    buf.writeVarInt(entry.getKey());
                    buf.writeInt(entry.getValue().x());
                    buf.writeInt(entry.getValue().y());
                });
    }

    public static SetCustomLayoutPacket decode(final FriendlyByteBuf buf) {
        final int count = buf.readVarInt();
        // The bound is checked before the loop, so a huge or negative count fails at once instead
        // of driving the read loop.
        if (count < 0 || count > CapacityMath.MAX_MODULES) {
            throw new IllegalArgumentException("Invalid custom layout module count: " + count);
        }
        final Map<Integer, LayoutData.PixelPosition> positions = new LinkedHashMap<>();
        for (int index = 0; index < count; index++) {
            // A repeated index overwrites the earlier entry, which leaves fewer entries than
            // count. The key, x and y are read in left-to-right argument order.
            positions.put(buf.readVarInt(), new LayoutData.PixelPosition(buf.readInt(), buf.readInt()));
        }
        return new SetCustomLayoutPacket(positions);
    }

    public static void handle(final SetCustomLayoutPacket packet, final Supplier<NetworkManager.PacketContext> contextSupplier) {
        final NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            final Player player = context.getPlayer();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            BeltBackedContainer.forMenu(serverPlayer.containerMenu).ifPresent(container -> {
                final LayoutData layout = container.layout().orElse(null);
                if (layout == null) {
                    return;
                }
                // The validator decides whether the map is applied; a false result persists
                // nothing.
                if (LayoutValidator.replaceCustomPositions(layout, container.effectiveModuleCount(), packet.positions)) {
                    container.persistLayout();
                }
            });
        });
    }
}
