package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.belt.BeltEquipmentResolver;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.serialization.ItemStackIntCountCodec;

import dev.architectury.networking.NetworkManager;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Server -> client push of the equipped belt stack, so the client copy and its open menus
 * can be refreshed.
 */
public final class SyncBeltDataPacket {
    private final ItemStack beltStack;

    public SyncBeltDataPacket(ItemStack beltStack) {
        this.beltStack = beltStack;
    }

    /** Sends a snapshot of {@code player}'s equipped belt; sends nothing if none is equipped. */
    public static void send(ServerPlayer player) {
        Optional<BeltEquipmentResolver.Handle> handle = BeltEquipmentResolver.findEquippedBelt(player);
        if (handle.isEmpty()) {
            return;
        }
        ExtraEnvanterNetwork.CHANNEL.sendToPlayer(
            player,
            new SyncBeltDataPacket(handle.get().stack().copy())
        );
    }

    public static void encode(SyncBeltDataPacket packet, FriendlyByteBuf buf) {
        // decode must read with the same codec.
        buf.writeNbt(ItemStackIntCountCodec.save(packet.beltStack));
    }

    public static SyncBeltDataPacket decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.readNbt();
        // A missing tag becomes EMPTY, which never matches an equipped belt, so the handler
        // ignores it.
        ItemStack beltStack = tag == null
            ? ItemStack.EMPTY
            : ItemStackIntCountCodec.load(tag);
        return new SyncBeltDataPacket(beltStack);
    }

    public static void handle(SyncBeltDataPacket packet, Supplier<NetworkManager.PacketContext> contextSupplier) {
        NetworkManager.PacketContext context = contextSupplier.get();
        context.queue(() -> {
            Player player = context.getPlayer();
            if (player == null) {
                return;
            }

            Optional<BeltEquipmentResolver.Handle> handle = BeltEquipmentResolver.findEquippedBelt(player);
            // Updates are applied only when the client's equipped belt is the same item, so a push
            // for a different belt is dropped.
            if (handle.isEmpty() || !ItemStack.isSameItem(handle.get().stack(), packet.beltStack)) {
                return;
            }

            // The components are applied in place, so the handle keeps pointing at the same stack
            // object. Those the pushed stack lacks are removed first, and every other one takes
            // the pushed value, a default one too.
            ItemStack stack = handle.get().stack();
            stack.getComponents().keySet().stream().filter(type -> !packet.beltStack.has(type)).toList().forEach(stack::remove);
            stack.applyComponents(packet.beltStack.getComponents());
            handle.get().stack().setCount(packet.beltStack.getCount());
            // Components and count are set before persisting, so the write-back sees the full
            // update.
            handle.get().persist().run();
            // Both the open menu and the player's inventory menu are refreshed so they show the
            // new belt data.
            BeltBackedContainer.refreshMenus(player.containerMenu, player.inventoryMenu);
        });
    }
}
