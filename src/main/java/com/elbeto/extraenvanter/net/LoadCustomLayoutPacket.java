/*
 * Client-to-server request to restore one of the saved custom layout slots. The client calls send
 * with a slot index, and the index travels as a single VarInt. The server handler runs on the
 * queued game thread, finds the player's open belt-backed container and its layout, and copies the
 * saved module positions and crafting panel position back into the active layout. Changes are
 * persisted only when LayoutValidator accepts the saved positions.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.logic.LayoutValidator;

import dev.architectury.networking.NetworkManager;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Kisisel önbellek layoutlarindan (0..2 yuvasi) birini uygular.
 * <p>
 * HEACK GUARD: yuva indeksi 0..2 disindaysa islem sessizce yoksayilir.
 */
public final class LoadCustomLayoutPacket {

    private final int slot;

    public LoadCustomLayoutPacket(final int slot) {
        this.slot = slot;
    }

    /** oyuncunun bir önbellek layoutunu yeniden yüklemek istedigini sunucuya bildirir. */
    public static void send(final int slot) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new LoadCustomLayoutPacket(slot));
    }

    public static void encode(final LoadCustomLayoutPacket packet, final FriendlyByteBuf buf) {
        // Negative values still encode as a VarInt, which is why the handler checks the lower
        // bound as well as the upper one.
        buf.writeVarInt(packet.slot);
    }

    public static LoadCustomLayoutPacket decode(final FriendlyByteBuf buf) {
        return new LoadCustomLayoutPacket(buf.readVarInt());
    }

    public static void handle(final LoadCustomLayoutPacket packet, final Supplier<NetworkManager.PacketContext> contextSupplier) {
        final NetworkManager.PacketContext context = contextSupplier.get();
        // queue defers the work so the player and container are read on the game thread rather
        // than the network thread.
        context.queue(() -> {
            final Player player = context.getPlayer();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            BeltBackedContainer.forMenu(serverPlayer.containerMenu).ifPresent(container -> container.layout().ifPresent(layout -> {
                // Valid slots run from 0 to CUSTOM_LAYOUT_SLOT_COUNT - 1. This check runs only
                // after a container and layout were found, and an out-of-range request leaves the
                // layout unchanged with no reply.
                if (packet.slot < 0 || packet.slot >= LayoutData.CUSTOM_LAYOUT_SLOT_COUNT) {
                    return; // HEACK GUARD
                }
                final int moduleCount = container.effectiveModuleCount();
                // The snapshot is taken for the current effective module count, so saved positions
                // are matched against how many modules the container has now.
                final Map<Integer, LayoutData.PixelPosition> saved =
                        layout.savedCustomPositionSnapshot(packet.slot, moduleCount);
                if (LayoutValidator.replaceCustomPositions(layout, moduleCount, saved)) {
                    // The panel position is restored only after the module positions are accepted.
                    // The next step then runs it through the validator against the new module
                    // layout, and that call's result is not checked.
                    layout.restoreSavedCraftingPanelPosition(packet.slot);
                    layout.craftingPanelPosition().ifPresent(position -> LayoutValidator.setCraftingPanelPosition(
                            layout,
                            moduleCount,
                            position.x(),
                            position.y()
                    ));
                    // Persisted only on the accepted branch. A rejected snapshot leaves both the
                    // module positions and the panel position as they were.
                    container.persistLayout();
                }
            }));
        });
    }
}
