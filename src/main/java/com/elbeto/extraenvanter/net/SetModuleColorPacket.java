package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;

import dev.architectury.networking.NetworkManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client -> server request to recolor a single module, or to reset its color. Sending
 * {@link #RESET_COLOR} as the ARGB value means "reset" so both actions share the same
 * packet shape.
 */
public final class SetModuleColorPacket {

    /** Sentinel ARGB value meaning "reset this module's color". */
    private static final int RESET_COLOR = 0x80000000;

    private final int moduleIndex;
    /**
     * Because RESET_COLOR is reserved, a module can never be set to that exact ARGB value.
     */
    private final int argb;

    public SetModuleColorPacket(int moduleIndex, int argb) {
        this.moduleIndex = moduleIndex;
        this.argb = argb;
    }

    /** Builds and sends a request to set {@code moduleIndex} to the given ARGB color. */
    public static void send(int moduleIndex, int argb) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new SetModuleColorPacket(moduleIndex, argb));
    }
    /** Builds and sends a "reset this module's color" request. */
    public static void sendReset(int moduleIndex) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new SetModuleColorPacket(moduleIndex, RESET_COLOR));
    }

    public static void encode(SetModuleColorPacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.moduleIndex);
        // Fixed-width int, so decode must use readInt and not readVarInt.
        buf.writeInt(packet.argb);
    }

    public static SetModuleColorPacket decode(FriendlyByteBuf buf) {
        return new SetModuleColorPacket(buf.readVarInt(), buf.readInt());
    }

    public static void handle(SetModuleColorPacket packet, Supplier<NetworkManager.PacketContext> contextSupplier) {
        NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            if (!(context.getPlayer() instanceof ServerPlayer player)) {
                return;
            }
            BeltBackedContainer.forMenu(player.containerMenu).ifPresent(container -> {
                LayoutData layout = container.layout().orElse(null);
                if (layout == null) {
                    return;
                }
                // An index outside 0..effectiveModuleCount-1 is dropped without saving.
                if (packet.moduleIndex < 0 || packet.moduleIndex >= container.effectiveModuleCount()) {
                    return;
                }
                // send() with 0x80000000 also lands here and resets the color.
                if (packet.argb == RESET_COLOR) {
                    layout.resetColor(packet.moduleIndex);
                } else {
                    layout.setColor(packet.moduleIndex, packet.argb);
                }
                // Always saves once the index is valid, even if the color did not change.
                container.persistLayout();
            });
        });
    }
}
