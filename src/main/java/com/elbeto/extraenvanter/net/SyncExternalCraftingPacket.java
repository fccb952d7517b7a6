/*
 * Takes a snapshot of the player's server inventory menu as fixed-size lists, 54 module stacks and
 * 9 crafting stacks, plus the result stack and the open menu's carried stack. It then applies that
 * snapshot to the client's inventory menu. send builds the snapshot, encode and decode pass it
 * through ItemStackIntCountCodec, and handle writes each entry into the matching client slot. Both
 * sides sort slots the same way (module, then crafting container, then result) and use the same
 * index rules, so entries land in matching slots.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.screen.slot.BeltModuleSlot;
import com.elbeto.extraenvanter.serialization.ItemStackIntCountCodec;

import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Mirrors the module, crafting and result slots of the player's server-side
 * inventory menu, plus the carried stack, to the client while another
 * container is open.
 */
public final class SyncExternalCraftingPacket {
    /**
     * Matches the MODULE range in ExternalInventoryMenuClickPacket.isValidTarget, which is 6
     * modules of 9 cells.
     */
    private static final int MODULE_SLOT_COUNT = 54;
    private static final int CRAFTING_SLOT_COUNT = 9;

    private final List<ItemStack> moduleStacks;
    private final List<ItemStack> craftingStacks;
    private final ItemStack resultStack;
    private final ItemStack carriedStack;

    public SyncExternalCraftingPacket(
            List<ItemStack> moduleStacks,
            List<ItemStack> craftingStacks,
            ItemStack resultStack,
            ItemStack carriedStack
    ) {
        this.moduleStacks = List.copyOf(moduleStacks);
        this.craftingStacks = List.copyOf(craftingStacks);
        this.resultStack = resultStack;
        this.carriedStack = carriedStack;
    }

    public static void send(ServerPlayer player) {
        // The lists start filled with empty stacks, so a slot the menu lacks is sent as empty, and
        // an index out of range is skipped instead of growing the list.
        List<ItemStack> moduleStacks = emptyStacks(MODULE_SLOT_COUNT);
        List<ItemStack> craftingStacks = emptyStacks(CRAFTING_SLOT_COUNT);
        ItemStack resultStack = ItemStack.f_41583_;

        // A slot counts as only the first kind it matches: module, then crafting container, then
        // ResultSlot. If there are several ResultSlots, the last one seen gives the result stack.
        for (Slot slot : player.f_36095_.f_38839_) {
            if (slot instanceof BeltModuleSlot moduleSlot) {
                int index = moduleSlot.moduleIndex() * 9 + moduleSlot.localIndex();
                if (index >= 0 && index < MODULE_SLOT_COUNT) {
                    moduleStacks.set(index, slot.m_7993_().m_41777_());
                }
            } else if (slot.f_40218_ instanceof CraftingContainer) {
                int index = slot.m_150661_();
                if (index >= 0 && index < CRAFTING_SLOT_COUNT) {
                    craftingStacks.set(index, slot.m_7993_().m_41777_());
                }
            } else if (slot instanceof ResultSlot) {
                resultStack = slot.m_7993_().m_41777_();
            }
        }

        // The carried stack is read from the open menu (f_36096_), not from the inventory menu.
        ExtraEnvanterNetwork.CHANNEL.sendToPlayer(player, new SyncExternalCraftingPacket(
                moduleStacks,
                craftingStacks,
                resultStack,
                player.f_36096_.m_142621_().m_41777_()
        ));
    }

    /**
     * Modules, then crafting cells, then the result, then the carried stack; decode reads them
     * back in this same order.
     */
    public static void encode(SyncExternalCraftingPacket packet, FriendlyByteBuf buf) {
        writeStacks(buf, packet.moduleStacks);
        writeStacks(buf, packet.craftingStacks);
        ItemStackIntCountCodec.write(buf, packet.resultStack);
        ItemStackIntCountCodec.write(buf, packet.carriedStack);
    }

    private static void writeStacks(FriendlyByteBuf buf, List<ItemStack> stacks) {
        buf.m_130130_(stacks.size());
        for (ItemStack stack : stacks) {
            ItemStackIntCountCodec.write(buf, stack);
        }
    }

    public static SyncExternalCraftingPacket decode(FriendlyByteBuf buf) {
        List<ItemStack> moduleStacks = readStacks(buf, MODULE_SLOT_COUNT, "external module");
        List<ItemStack> craftingStacks = readStacks(buf, CRAFTING_SLOT_COUNT, "external crafting");
        return new SyncExternalCraftingPacket(
                moduleStacks,
                craftingStacks,
                ItemStackIntCountCodec.read(buf),
                ItemStackIntCountCodec.read(buf)
        );
    }

    /**
     * Takes 0 up to expectedSize stacks and pads the rest with empty stacks, so the list always
     * has exactly expectedSize entries. Example: 5 encoded crafting stacks give 5 read plus 4
     * empty. A negative or oversized count throws and fails decoding.
     */
    private static List<ItemStack> readStacks(FriendlyByteBuf buf, int expectedSize, String description) {
        int encodedSize = buf.m_130242_();
        if (encodedSize < 0 || encodedSize > expectedSize) {
            throw new IllegalArgumentException("Invalid " + description + " stack count: " + encodedSize);
        }
        List<ItemStack> stacks = new ArrayList<>();
        for (int index = 0; index < encodedSize; index++) {
            stacks.add(ItemStackIntCountCodec.read(buf));
        }
        while (stacks.size() < expectedSize) {
            stacks.add(ItemStack.f_41583_);
        }
        return stacks;
    }

    /**
     * Returns a mutable ArrayList so send can replace entries by index.
     */
    private static List<ItemStack> emptyStacks(int size) {
        List<ItemStack> stacks = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            stacks.add(ItemStack.f_41583_);
        }
        return stacks;
    }

    public static void handle(
            SyncExternalCraftingPacket packet,
            Supplier<NetworkManager.PacketContext> ctx
    ) {
        NetworkManager.PacketContext context = ctx.get();
        // The task is queued on the game thread. It does nothing when there is no player or the
        // open menu is the inventory menu.
        context.queue(() -> {
            Player player = context.getPlayer();
            AbstractContainerMenu hiddenMenu = player == null ? null : player.f_36095_;
            if (player == null || player.f_36096_ == hiddenMenu) {
                return;
            }
            // Module and crafting entries go to slots by the same index rules as send, and indices
            // out of range are skipped. The one result stack goes into every ResultSlot.
            for (Slot slot : hiddenMenu.f_38839_) {
                if (slot instanceof BeltModuleSlot moduleSlot) {
                    int index = moduleSlot.moduleIndex() * 9 + moduleSlot.localIndex();
                    if (index >= 0 && index < packet.moduleStacks.size()) {
                        slot.m_5852_(packet.moduleStacks.get(index).m_41777_());
                    }
                } else if (slot.f_40218_ instanceof CraftingContainer) {
                    int index = slot.m_150661_();
                    if (index >= 0 && index < packet.craftingStacks.size()) {
                        slot.m_5852_(packet.craftingStacks.get(index).m_41777_());
                    }
                } else if (slot instanceof ResultSlot) {
                    slot.m_5852_(packet.resultStack.m_41777_());
                }
            }
            // The same carried stack is set on both menus, each from its own m_41777_ call, so the
            // cursors match whatever menu is shown.
            hiddenMenu.m_142503_(packet.carriedStack.m_41777_());
            player.f_36096_.m_142503_(packet.carriedStack.m_41777_());
        });
    }

    List<ItemStack> moduleStacks() {
        return moduleStacks;
    }

    List<ItemStack> craftingStacks() {
        return craftingStacks;
    }

    ItemStack resultStack() {
        return resultStack;
    }

    ItemStack carriedStack() {
        return carriedStack;
    }
}
