/*
 * Sends the chosen LayoutPreset to the server. The server applies it to the layout of the
 * belt-backed container behind the player's open menu and saves only when the preset reports a
 * change.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.logic.LayoutPreset;

import dev.architectury.networking.NetworkManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Oyuncunun seçtiği ön ayarı sunucu tarafında yerleşim durumuna uygular. */
public final class ApplyLayoutPresetPacket {

    private final LayoutPreset preset;

    public ApplyLayoutPresetPacket(LayoutPreset preset) {
        this.preset = preset;
    }

    public static void send(LayoutPreset preset) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new ApplyLayoutPresetPacket(preset));
    }

    public static void encode(ApplyLayoutPresetPacket packet, FriendlyByteBuf buf) {
        // writeEnum sends the constant's ordinal, so both sides need the same LayoutPreset
        // constant order.
        buf.writeEnum(packet.preset);
    }

    public static ApplyLayoutPresetPacket decode(FriendlyByteBuf buf) {
        return new ApplyLayoutPresetPacket(buf.readEnum(LayoutPreset.class));
    }

    public static void handle(ApplyLayoutPresetPacket packet, Supplier<NetworkManager.PacketContext> contextSupplier) {
        NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            Player player = context.getPlayer();
            if (!(player instanceof ServerPlayer serverPlayer)) return;

            BeltBackedContainer.forMenu(serverPlayer.containerMenu).ifPresent(container ->
                    container.layout().ifPresent(layout -> {
                        // CUSTOM is ignored unless custom placement is already enabled on this
                        // layout.
                        if (packet.preset == LayoutPreset.CUSTOM && !layout.isCustomPlacementEnabled()) return;
                        // apply receives the container's effective module count and returns
                        // whether anything changed; persistLayout runs only in that case.
                        if (packet.preset.apply(layout, container.effectiveModuleCount())) {
                            container.persistLayout();
                        }
                    }));
        });
    }
}
