/*
 * Client-to-server packet that moves the crafting panel to an x,y position on the active layout.
 * Both coordinates cross as fixed four-byte ints, so negative values keep their sign. On the
 * server, the handler runs on the game thread, finds the open belt-backed container and its
 * layout, and passes the position to LayoutValidator along with the effective module count. The
 * layout is persisted only when the validator reports success.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.logic.LayoutValidator;

import dev.architectury.networking.NetworkManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class SetCraftingPanelPositionPacket {

    private final int x;
    private final int y;

    public SetCraftingPanelPositionPacket(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    /** panel pozisyonunu sunucudaki aktif layout'a uygulanmak üzere gönderir. */
    public static void send(final int x, final int y) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new SetCraftingPanelPositionPacket(x, y));
    }

    public static void encode(final SetCraftingPanelPositionPacket packet, final FriendlyByteBuf buf) {
        buf.writeInt(packet.x);
        // decode has to read x and then y, in this same order.
        buf.writeInt(packet.y);
    }

    public static SetCraftingPanelPositionPacket decode(final FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the first int read becomes x.
        return new SetCraftingPanelPositionPacket(buf.readInt(), buf.readInt());
    }

    public static void handle(final SetCraftingPanelPositionPacket packet, final Supplier<NetworkManager.PacketContext> contextSupplier) {
        final NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            final Player player = context.getPlayer();
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }
            BeltBackedContainer.forMenu(serverPlayer.containerMenu).ifPresent(container -> {
                // Without a layout there is nothing to move, and the packet is dropped.
                final LayoutData layout = container.layout().orElse(null);
                if (layout == null) {
                    return;
                }
                // The validator receives the current effective module count along with the
                // coordinates. A false result skips persistence.
                if (LayoutValidator.setCraftingPanelPosition(layout, container.effectiveModuleCount(), packet.x, packet.y)) {
                    container.persistLayout();
                }
            });
        });
    }
}
