/*
 * Sends a layout history snapshot from client to server: grid module positions, pixel positions,
 * the custom placement flag, an optional crafting panel position and merge groups. encode and
 * decode must walk the same field order, and decode throws on bad counts or on duplicate or
 * out-of-range module indexes. On the server, a queued task finds the belt-backed container behind
 * the player's open menu and lets LayoutValidator apply the snapshot against the effective module
 * count. The layout is persisted only when that call returns true.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.data.LayoutStateSnapshot;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.logic.CapacityMath;
import com.elbeto.extraenvanter.logic.LayoutValidator;

import dev.architectury.networking.NetworkManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Yerleşim geçmişinden bir anlık durumu sunucuya taşır; sunucu doğrulayıp uygular. */
public final class ApplyLayoutHistoryPacket {

    private final LayoutStateSnapshot snapshot;

    public ApplyLayoutHistoryPacket(LayoutStateSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public static void send(LayoutStateSnapshot snapshot) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new ApplyLayoutHistoryPacket(snapshot));
    }

    /**
     * Field order here is the wire format: module positions, custom positions, placement flag,
     * panel presence flag with optional x and y, then merge groups.
     */
    public static void encode(ApplyLayoutHistoryPacket packet, FriendlyByteBuf buf) {
        writeModulePositions(buf, packet.snapshot.modulePositions());
        writeCustomPositions(buf, packet.snapshot.customPositions());
        buf.writeBoolean(packet.snapshot.customPlacementEnabled());
        LayoutData.PixelPosition panel = packet.snapshot.craftingPanelPosition();
        // A presence flag comes before the optional panel so decode knows whether two ints follow.
        buf.writeBoolean(panel != null);
        if (panel != null) {
            buf.writeInt(panel.x());
            buf.writeInt(panel.y());
        }
        MergeGroupCodec.write(buf, packet.snapshot.mergeGroups());
    }

    public static ApplyLayoutHistoryPacket decode(FriendlyByteBuf buf) {
        Map<Integer, LayoutData.ModulePosition> positions = readModulePositions(buf);
        Map<Integer, LayoutData.PixelPosition> customPositions = readCustomPositions(buf);
        boolean customPlacement = buf.readBoolean();
        LayoutData.PixelPosition panel = buf.readBoolean()
                ? new LayoutData.PixelPosition(buf.readInt(), buf.readInt()) : null;
        List<LayoutData.MergeGroup> groups = MergeGroupCodec.read(buf);
        return new ApplyLayoutHistoryPacket(new LayoutStateSnapshot(positions, customPositions,
                customPlacement, panel, groups));
    }

    public static void handle(ApplyLayoutHistoryPacket packet, Supplier<NetworkManager.PacketContext> contextSupplier) {
        NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            Player player = context.getPlayer();
            // Only a server player has a menu to change, so any other player value is ignored.
            if (!(player instanceof ServerPlayer serverPlayer)) return;
            BeltBackedContainer.forMenu(serverPlayer.containerMenu).ifPresent(container ->
                    container.layout().ifPresent(layout -> {
                        // Persisting happens only when applyLayoutState returns true.
                        if (LayoutValidator.applyLayoutState(layout, container.effectiveModuleCount(), packet.snapshot)) {
                            container.persistLayout();
                        }
                    }));
        });
    }

    private static void writeModulePositions(FriendlyByteBuf buf, Map<Integer, LayoutData.ModulePosition> positions) {
        buf.writeVarInt(positions.size());
        // Entries are written in ascending key order so the bytes do not depend on the map's
        // iteration order. Each entry is key, edge enum, column, row.
        positions.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            buf.writeVarInt(entry.getKey());
            buf.writeEnum(entry.getValue().edge());
            buf.writeVarInt(entry.getValue().column());
            buf.writeVarInt(entry.getValue().row());
        });
    }

    private static void writeCustomPositions(FriendlyByteBuf buf, Map<Integer, LayoutData.PixelPosition> positions) {
        buf.writeVarInt(positions.size());
        positions.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            buf.writeVarInt(entry.getKey());
            buf.writeInt(entry.getValue().x());
            buf.writeInt(entry.getValue().y());
        });
    }

    private static Map<Integer, LayoutData.ModulePosition> readModulePositions(FriendlyByteBuf buf) {
        // Grid positions must have at least one entry, unlike custom positions, which may be
        // empty.
        int count = readBoundedCount(buf, false);
        // LinkedHashMap keeps the entries in the order they arrived.
        Map<Integer, LayoutData.ModulePosition> positions = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            int index = readUniqueIndex(buf, positions);
            positions.put(index, new LayoutData.ModulePosition(
                    buf.readEnum(LayoutData.Edge.class), buf.readVarInt(), buf.readVarInt()));
        }
        return positions;
    }

    private static Map<Integer, LayoutData.PixelPosition> readCustomPositions(FriendlyByteBuf buf) {
        int count = readBoundedCount(buf, true);
        Map<Integer, LayoutData.PixelPosition> positions = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            int index = readUniqueIndex(buf, positions);
            positions.put(index, new LayoutData.PixelPosition(buf.readInt(), buf.readInt()));
        }
        return positions;
    }

    private static int readBoundedCount(FriendlyByteBuf buf, boolean allowEmpty) {
        int count = buf.readVarInt();
        // The accepted range is 1..MAX_MODULES, or 0..MAX_MODULES when allowEmpty is set. For
        // example, a module position count of 0 fails, while a custom position count of 0 passes.
        if (count < (allowEmpty ? 0 : 1) || count > CapacityMath.MAX_MODULES) {
            throw new IllegalArgumentException("Invalid layout history entry count: " + count);
        }
        return count;
    }

    private static int readUniqueIndex(FriendlyByteBuf buf, Map<Integer, ?> existing) {
        int index = buf.readVarInt();
        // Indexes must lie in 0..MAX_MODULES-1 and appear once per map. A stream listing index 3
        // twice throws on the second 3, which aborts the whole decode.
        if (index < 0 || index >= CapacityMath.MAX_MODULES || existing.containsKey(index)) {
            throw new IllegalArgumentException("Invalid layout history module index: " + index);
        }
        return index;
    }
}
