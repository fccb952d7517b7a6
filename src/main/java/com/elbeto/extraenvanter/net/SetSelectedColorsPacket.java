/*
 * Applies one color, or a color reset, to a set of targets that may include modules and the
 * crafting panel, using one packet and one layout save. Targets are deduplicated on construction.
 * Decoding throws DecoderException for a count outside 1..MAX_TARGETS, an index out of range, or a
 * duplicate. On the server, allTargetsValid checks every target against the open container before
 * any color changes, so a request is applied in full or not at all.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;

import dev.architectury.networking.NetworkManager;

import io.netty.handler.codec.DecoderException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Applies one chosen ARGB color to every selected color target in a single server transaction.
 */
public final class SetSelectedColorsPacket {
    /** At most six modules plus the crafting-panel target. */
    private static final int MAX_TARGETS = 7;

    private final List<Integer> targets;
    private final int argb;
    private final boolean reset;

    private SetSelectedColorsPacket(Collection<Integer> targets, int argb, boolean reset) {
        // Passing the targets through a LinkedHashSet drops repeats while keeping first-seen
        // order: targets [2, 0, 2] become [2, 0].
        this.targets = List.copyOf(new LinkedHashSet<>(targets));
        this.argb = argb;
        this.reset = reset;
    }

    /** Applies an explicit color in one server-side layout update. */
    public static void send(Collection<Integer> targets, int argb) {
        // An empty selection sends nothing, so clients never produce a packet that decode would
        // reject for a count below 1.
        if (!targets.isEmpty()) {
            ExtraEnvanterNetwork.CHANNEL.sendToServer(new SetSelectedColorsPacket(targets, argb, false));
        }
    }

    /** Resets each selected target to its default color in one server-side update. */
    public static void sendReset(Collection<Integer> targets) {
        if (!targets.isEmpty()) {
            // When reset is true, the handler does not read this ARGB value; it is still written
            // to the buffer like any other color.
            ExtraEnvanterNetwork.CHANNEL.sendToServer(new SetSelectedColorsPacket(targets, 0xFF808080, true));
        }
    }

    public static void encode(SetSelectedColorsPacket packet, FriendlyByteBuf buffer) {
        buffer.writeVarInt(packet.targets.size());
        for (int target : packet.targets) {
            buffer.writeVarInt(target);
        }
        buffer.writeInt(packet.argb);
        buffer.writeBoolean(packet.reset);
    }

    public static SetSelectedColorsPacket decode(FriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 1 || count > MAX_TARGETS) {
            throw new DecoderException(
                    "Invalid selected color target count: " + count
            );
        }
        LinkedHashSet<Integer> targets = new LinkedHashSet<>();
        for (int index = 0; index < count; index++) {
            int target = buffer.readVarInt();
            // targets.add returns false for a repeat, so a duplicate is rejected in the same check
            // as a negative index or one above CRAFTING_PANEL_INDEX.
            if (target < 0 || target > LayoutData.CRAFTING_PANEL_INDEX || !targets.add(target)) {
                throw new DecoderException(
                        "Invalid or duplicate selected color target: " + target
                );
            }
        }
        // The color and the reset flag are read only after all targets, matching the encode order.
        return new SetSelectedColorsPacket(targets, buffer.readInt(), buffer.readBoolean());
    }

    public static void handle(SetSelectedColorsPacket packet, Supplier<NetworkManager.PacketContext> contextSupplier) {
        NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            if (!(context.getPlayer() instanceof ServerPlayer player)) return;
            BeltBackedContainer.forMenu(player.containerMenu).ifPresent(container ->
                container.layout().ifPresent(layout -> {
                    // Validation runs before the loop, so one bad target rejects the whole request
                    // and no color is changed.
                    if (!allTargetsValid(packet.targets, container)) return;
                    for (int target : packet.targets) {
                        if (target == LayoutData.CRAFTING_PANEL_INDEX) { // crafting panel
                            if (packet.reset) layout.resetCraftingPanelColor();
                            else layout.setCraftingPanelColor(packet.argb);
                        } else if (packet.reset) {
                            layout.resetColor(target);
                        } else {
                            layout.setColor(target, packet.argb);
                        }
                    }
                    // The layout is saved once, after all targets are updated, whenever validation
                    // has passed.
                    container.persistLayout();
                }));
        });
    }

    private static boolean allTargetsValid(List<Integer> targets, BeltBackedContainer container) {
        // Repeats the size bounds from decode, this time as a check on the packet's own list.
        if (targets.isEmpty() || targets.size() > MAX_TARGETS) return false;
        int moduleCount = container.effectiveModuleCount();
        for (int target : targets) {
            if (target == LayoutData.CRAFTING_PANEL_INDEX) { // crafting panel
                // The crafting panel target is accepted only when the container reports the
                // crafting upgrade; every module target must lie in 0..effectiveModuleCount-1.
                if (!container.hasCraftingUpgrade()) return false;
                continue;
            }
            if (target < 0 || target >= moduleCount) return false;
        }
        return true;
    }
}
