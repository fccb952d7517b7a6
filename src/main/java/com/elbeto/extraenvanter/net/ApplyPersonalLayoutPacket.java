/*
 * Carries a player's free pixel position for each module, an optional crafting panel position and
 * merge groups to the server. The server first checks every part on a throwaway copy of the
 * current layout and returns at the first failure, which leaves the live layout untouched. Only
 * when all checks pass does it write the values to the live layout, turn custom placement on and
 * persist.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.data.LayoutData;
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

/** Oyuncunun kişisel serbest konumlarını ve birleşim gruplarını sunucu doğrulamasından geçirir. */
public final class ApplyPersonalLayoutPacket {

    private final Map<Integer, LayoutData.PixelPosition> positions;
    private final LayoutData.PixelPosition craftingPanelPosition;
    private final List<LayoutData.MergeGroup> mergeGroups;

    public ApplyPersonalLayoutPacket(Map<Integer, LayoutData.PixelPosition> positions,
                                     LayoutData.PixelPosition craftingPanelPosition,
                                     List<LayoutData.MergeGroup> mergeGroups) {
        // Positions are copied into a LinkedHashMap and merge groups into an immutable list; null
        // merge groups become an empty list.
        this.positions = new LinkedHashMap<>(positions);
        this.craftingPanelPosition = craftingPanelPosition;
        this.mergeGroups = mergeGroups == null ? List.of() : List.copyOf(mergeGroups);
    }

    public static void send(Map<Integer, LayoutData.PixelPosition> positions,
                            LayoutData.PixelPosition craftingPanelPosition,
                            List<LayoutData.MergeGroup> mergeGroups) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(
                new ApplyPersonalLayoutPacket(positions, craftingPanelPosition, mergeGroups));
    }

    public static void encode(ApplyPersonalLayoutPacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.positions.size());
        // Entries are written in ascending module index order, each as index, x, y.
        packet.positions.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            buf.writeVarInt(entry.getKey());
            buf.writeInt(entry.getValue().x());
            buf.writeInt(entry.getValue().y());
        });
        // This is the presence flag for the optional crafting panel position; decode reads two
        // ints only when it is true.
        buf.writeBoolean(packet.craftingPanelPosition != null);
        if (packet.craftingPanelPosition != null) {
            buf.writeInt(packet.craftingPanelPosition.x());
            buf.writeInt(packet.craftingPanelPosition.y());
        }
        MergeGroupCodec.write(buf, packet.mergeGroups);
    }

    public static ApplyPersonalLayoutPacket decode(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // The count must be 1..MAX_MODULES; zero or a negative value aborts decoding.
        if (count <= 0 || count > CapacityMath.MAX_MODULES) {
            throw new IllegalArgumentException("Invalid personal layout module count: " + count);
        }

        Map<Integer, LayoutData.PixelPosition> positions = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            int moduleIndex = buf.readVarInt();
            // put returns the earlier value for a repeated index, which is how duplicates are
            // caught. For example, indexes 2, 5, 2 fail on the third entry.
            LayoutData.PixelPosition previous = positions.put(moduleIndex,
                    new LayoutData.PixelPosition(buf.readInt(), buf.readInt()));
            if (moduleIndex < 0 || moduleIndex >= CapacityMath.MAX_MODULES || previous != null) {
                throw new IllegalArgumentException("Invalid personal layout module index: " + moduleIndex);
            }
        }
        LayoutData.PixelPosition crafting = buf.readBoolean()
                ? new LayoutData.PixelPosition(buf.readInt(), buf.readInt())
                : null;
        return new ApplyPersonalLayoutPacket(positions, crafting, MergeGroupCodec.read(buf));
    }

    public static void handle(ApplyPersonalLayoutPacket packet, Supplier<NetworkManager.PacketContext> contextSupplier) {
        NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            Player player = context.getPlayer();
            if (!(player instanceof ServerPlayer serverPlayer)) return;

            BeltBackedContainer.forMenu(serverPlayer.containerMenu).ifPresent(container -> {
                var current = container.layout();
                if (current.isEmpty()) return;
                LayoutData layout = current.get();
                int moduleCount = container.effectiveModuleCount();
                // Değişiklikler önce bir kopya üzerinde doğrulanır, ardından asıl yerleşime yazılır.
                LayoutData candidate = LayoutData.load(layout.save());
                if (!LayoutValidator.isValidMergeGroups(packet.mergeGroups, moduleCount)) return;
                if (!candidate.replaceMergeGroups(packet.mergeGroups)) return;
                // The positions the live layout receives are read back from this copy after this
                // step.
                if (!LayoutValidator.replaceCustomPositions(candidate, moduleCount, packet.positions)) return;
                // A null panel position resets the copy's panel position. A given position must
                // pass the validator, or the whole packet is dropped.
                if (packet.craftingPanelPosition == null) {
                    candidate.resetCraftingPanelPosition();
                } else if (!LayoutValidator.setCraftingPanelPosition(candidate, moduleCount,
                        packet.craftingPanelPosition.x(), packet.craftingPanelPosition.y())) {
                    return;
                }

                // From here on, the live layout is changed, and its positions come from the copy's
                // snapshot rather than straight from the packet.
                layout.replaceMergeGroups(packet.mergeGroups);
                layout.replaceCustomPositions(candidate.customPositionSnapshot(moduleCount));
                // Accepting a personal layout always switches the layout to custom placement.
                layout.setCustomPlacementEnabled(true);
                if (packet.craftingPanelPosition == null) {
                    layout.resetCraftingPanelPosition();
                } else {
                    layout.setCraftingPanelPosition(packet.craftingPanelPosition);
                }
                container.persistLayout();
            });
        });
    }
}
