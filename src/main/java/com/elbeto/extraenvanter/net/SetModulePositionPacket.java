/*
 * Sends a module move request as module index, edge, column and row. On the server, the request
 * goes to LayoutValidator.moveOrSwap, applied to the layout of the player's open belt-backed menu.
 * The handler saves the layout only when moveOrSwap reports that something moved, so a refused
 * move leaves stored data untouched.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.logic.LayoutValidator;

import dev.architectury.networking.NetworkManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client -> server request to move a module to a new (edge, column, row) anchor. Validation
 * lives in {@link LayoutValidator}; this packet only relays intent.
 */
public final class SetModulePositionPacket {
    private final int moduleIndex;
    private final LayoutData.Edge edge;
    private final int column;
    private final int row;

    public SetModulePositionPacket(int moduleIndex, LayoutData.Edge edge, int column, int row) {
        this.moduleIndex = moduleIndex;
        this.edge = edge;
        this.column = column;
        this.row = row;
    }

    /** Builds and sends a "move this module to (edge, column, row)" request to the server. */
    public static void send(int moduleIndex, LayoutData.Edge edge, int column, int row) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new SetModulePositionPacket(moduleIndex, edge, column, row));
    }

    public static void encode(SetModulePositionPacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.moduleIndex);
        // writeEnum sends the edge as its ordinal, so decode must read it back with the same enum
        // class at the same position, between the index and the column.
        buf.writeEnum(packet.edge);
        buf.writeVarInt(packet.column);
        buf.writeVarInt(packet.row);
    }

    public static SetModulePositionPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, which keeps these reads in the encode order:
        // index, edge, column, row.
        return new SetModulePositionPacket(buf.readVarInt(), buf.readEnum(LayoutData.Edge.class), buf.readVarInt(), buf.readVarInt());
    }

    public static void handle(SetModulePositionPacket packet, Supplier<NetworkManager.PacketContext> contextSupplier) {
        NetworkManager.PacketContext context = contextSupplier.get();
        // The work runs through context.queue, and senders that are not server players are
        // ignored.
        context.queue(() -> {
            if (!(context.getPlayer() instanceof ServerPlayer player)) {
                return;
            }
            BeltBackedContainer.forMenu(player.containerMenu).ifPresent(container -> {
                LayoutData layout = container.layout().orElse(null);
                if (layout == null) {
                    return;
                }
                // The module count is read from the server-side container at handling time; the
                // packet itself carries no count.
                boolean moved = LayoutValidator.moveOrSwap(
                        layout,
                        packet.moduleIndex,
                        container.effectiveModuleCount(),
                        packet.edge,
                        packet.column,
                        packet.row
                );
                if (!moved) {
                    return;
                }
                container.persistLayout();
            });
        });
    }
}
