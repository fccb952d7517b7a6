/*
 * Client-to-server request to store the active custom module layout into one saved slot. The slot
 * index crosses as a VarInt. The server handler, queued to the game thread, finds the player's
 * open belt-backed container and its layout, checks the request, then saves and persists. A
 * request that fails any check is dropped without a reply.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;

import dev.architectury.networking.NetworkManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Aktif kişisel layout'u bir önbellek yuvasına kaydeder.
 * <p>
 * HEACK GUARD: yuva indeksi 0..2 dışındaysa, özel placement kapalıysa veya
 * özel konumlar tüm modülleri kapsamıyorsa kayıt yapılmaz.
 */
public final class SaveCustomLayoutPacket {

    private final int slot;

    public SaveCustomLayoutPacket(final int slot) {
        this.slot = slot;
    }

    /** oyuncunun geçerli özel layout'u bir yuvaya kaydetmek istedigini sunucuya bildirir. */
    public static void send(final int slot) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new SaveCustomLayoutPacket(slot));
    }

    public static void encode(final SaveCustomLayoutPacket packet, final FriendlyByteBuf buf) {
        // Same one-VarInt format as the load packet.
        buf.writeVarInt(packet.slot);
    }

    public static SaveCustomLayoutPacket decode(final FriendlyByteBuf buf) {
        return new SaveCustomLayoutPacket(buf.readVarInt());
    }

    public static void handle(final SaveCustomLayoutPacket packet, final Supplier<NetworkManager.PacketContext> contextSupplier) {
        final NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            final Player player = context.getPlayer();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            BeltBackedContainer.forMenu(serverPlayer.containerMenu).ifPresent(container -> container.layout().ifPresent(layout -> {
                // Read before the guard because both the coverage check and the save use the
                // current count.
                final int moduleCount = container.effectiveModuleCount();
                if (!layout.isCustomPlacementEnabled()
                        || packet.slot < 0
                        || packet.slot >= LayoutData.CUSTOM_LAYOUT_SLOT_COUNT
                        || layout.customPositionSnapshot(moduleCount).size() != moduleCount) {
                    return; // HEACK GUARD
                }
                // Stores the positions for the given slot under the same module count that passed
                // the check. Once the guard passes, the layout is always persisted.
                layout.saveCurrentCustomLayout(packet.slot, moduleCount);
                container.persistLayout();
            }));
        });
    }
}
