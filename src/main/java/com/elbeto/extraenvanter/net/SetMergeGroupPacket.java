/*
 * Carries a client's request to either merge module cells into one group or split an existing
 * group, and applies it on the server to the layout of the belt-backed menu the sending player has
 * open. An empty cell list selects a split around the anchor. For a merge, the anchor is filled
 * from the first cell, but the handler passes only the cells and the module count to
 * remergeModules. Encode and decode must keep the same field order: anchor, cell count, then
 * moduleIndex, column and row for each cell.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;

import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client -> server request to merge a set of module cells into one group, or to split the
 * group containing the given anchor module. {@code cells} empty = split; otherwise merge.
 */
public final class SetMergeGroupPacket {
    /** Upper bound on the number of merge cells kept when decoding. */
    private static final int MAX_MERGE_CELLS = 6;

    private final int anchor;
    private final List<LayoutData.MergeCell> cells;

    public SetMergeGroupPacket(int anchor, List<LayoutData.MergeCell> cells) {
        this.anchor = anchor;
        // List.copyOf rejects null elements and stores an unmodifiable copy, so the packet's cells
        // cannot change after construction.
        this.cells = List.copyOf(cells);
    }

    /** Requests merging the supplied cells. */
    public static void sendMerge(List<LayoutData.MergeCell> cells) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new SetMergeGroupPacket(cells.isEmpty() ? 0 : cells.get(0).moduleIndex(), cells));
    }
    /** Requests splitting the merge group containing {@code moduleIndex}. */
    public static void sendSplit(int moduleIndex) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new SetMergeGroupPacket(moduleIndex, List.of()));
    }

    public static void encode(SetMergeGroupPacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.anchor);
        buf.writeVarInt(packet.cells.size());
        for (LayoutData.MergeCell cell : packet.cells) {
            buf.writeVarInt(cell.moduleIndex());
            buf.writeVarInt(cell.column());
            buf.writeVarInt(cell.row());
        }
    }

    public static SetMergeGroupPacket decode(FriendlyByteBuf buf) {
        int anchor = buf.readVarInt();
        int size = buf.readVarInt();
        // The number of kept cells is clamped to 0..MAX_MERGE_CELLS: a size of 9 keeps 6, and a
        // negative size keeps none and reads no cells.
        int kept = Math.min(Math.max(0, size), MAX_MERGE_CELLS);
        List<LayoutData.MergeCell> cells = new ArrayList<>(kept);
        // The loop still reads every announced cell, including those past the cap, so the buffer
        // is consumed through all of this packet's cell data.
        for (int i = 0; i < size; i++) {
            LayoutData.MergeCell cell = new LayoutData.MergeCell(buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
            if (i < kept) cells.add(cell);
        }
        return new SetMergeGroupPacket(anchor, cells);
    }

    public static void handle(SetMergeGroupPacket packet, Supplier<NetworkManager.PacketContext> contextSupplier) {
        NetworkManager.PacketContext context = contextSupplier.get();
        // Nothing happens when the sender is not a server player or has no belt-backed menu with a
        // layout open.
        context.queue(() -> {
            if (!(context.getPlayer() instanceof ServerPlayer player)) {
                return;
            }
            BeltBackedContainer.forMenu(player.containerMenu).ifPresent(container ->
                container.layout().ifPresent(layout -> {
                    boolean changed;
                    if (packet.cells.isEmpty()) {
                        changed = layout.splitMergeGroup(packet.anchor);
                    } else {
                        changed = layout.remergeModules(packet.cells, container.effectiveModuleCount());
                    }
                    // The layout is saved only when the split or merge reports a change, so a
                    // request that changes nothing writes nothing.
                    if (changed) container.persistLayout();
                }));
        });
    }
}
