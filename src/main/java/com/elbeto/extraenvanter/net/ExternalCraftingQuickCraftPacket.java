/*
 * Carries a quick-craft drag from client to server as a list of logical slot references, and
 * replays it on the player's inventory menu (f_36095_) while a different menu with at least 36
 * player-inventory slots is open (f_36096_). The client calls send and can run
 * applyClientPrediction locally through the same checks and replay. The server decodes the packet,
 * re-checks everything on the game thread in handle, replays the drag, then calls m_38946_ on both
 * menus and sends a SyncExternalCraftingPacket. The carried stack goes from the open menu to the
 * inventory menu before the replay and back afterwards, so both menus end with the same cursor
 * stack.
 */
package com.elbeto.extraenvanter.net;

import dev.architectury.networking.NetworkManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Client requests a quick-craft drag on the player's hidden inventory menu. The
 * server replays it vanilla-shaped: start at slot -999, each visited slot, then
 * end at slot -999, and shares the carried stack with the open container.
 */
public final class ExternalCraftingQuickCraftPacket {
    /**
     * Checked both in decode and in isValidPayload. 63 is 54 module cells plus 9 crafting cells,
     * the most distinct non-result references isValidTarget can accept.
     */
    private static final int MAX_QUICK_CRAFT_SLOTS = 63;

    private final int quickCraftType;
    private final List<SlotReference> slots;

    /**
     * A record, so equal target and index compare equal; isValidPayload relies on this to reject a
     * repeated slot through its HashSet.
     */
    public record SlotReference(ExternalInventoryMenuClickPacket.Target target, int logicalIndex) {
    }

    public ExternalCraftingQuickCraftPacket(int quickCraftType, List<SlotReference> slots) {
        this.quickCraftType = quickCraftType;
        // List.copyOf gives an immutable list and throws on a null list or null elements, so send
        // needs a list without nulls.
        this.slots = List.copyOf(slots);
    }

    public static void send(int quickCraftType, List<SlotReference> slots) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new ExternalCraftingQuickCraftPacket(quickCraftType, slots));
    }

    /**
     * Shares the replay code with the server path so the client shows the drag's result early. It
     * returns false with nothing changed when no separate full-inventory menu is open or the
     * payload is invalid. The abilities flag passed as creative is what allows type 2.
     */
    public static boolean applyClientPrediction(
            Player player,
            int quickCraftType,
            List<SlotReference> slots
    ) {
        if (player == null) {
            return false;
        }
        AbstractContainerMenu openMenu = player.f_36096_;
        if (openMenu == player.f_36095_
                || !ExternalInventoryMenuClickPacket.hasCompletePlayerInventory(openMenu)) {
            return false;
        }
        if (!isValidPayload(quickCraftType, slots, player.m_150110_().f_35937_)) {
            return false;
        }
        return applyToHiddenInventoryMenu(player, quickCraftType, slots);
    }

    /**
     * Writes the type, the count, then the enum and index for each reference; decode must read the
     * fields in this same order.
     */
    public static void encode(ExternalCraftingQuickCraftPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.quickCraftType);
        buf.m_130130_(packet.slots.size());
        for (SlotReference slot : packet.slots) {
            buf.m_130068_(slot.target());
            buf.m_130130_(slot.logicalIndex());
        }
    }

    public static ExternalCraftingQuickCraftPacket decode(FriendlyByteBuf buf) {
        int quickCraftType = buf.m_130242_();
        int count = buf.m_130242_();
        // The count is bounded before the list is sized, so a malformed length cannot allocate a
        // huge list; the exception fails decoding of this packet.
        if (count < 0 || count > MAX_QUICK_CRAFT_SLOTS) {
            throw new IllegalArgumentException("Invalid external quick-craft slot count: " + count);
        }
        ArrayList<SlotReference> slots = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            slots.add(new SlotReference(
                    buf.m_130066_(ExternalInventoryMenuClickPacket.Target.class),
                    buf.m_130242_()
            ));
        }
        return new ExternalCraftingQuickCraftPacket(quickCraftType, slots);
    }

    public static void handle(
            ExternalCraftingQuickCraftPacket packet,
            Supplier<NetworkManager.PacketContext> ctx
    ) {
        NetworkManager.PacketContext context = ctx.get();
        // The menus are changed only inside the queued task, which the context runs on the game
        // thread rather than the network thread.
        context.queue(() -> {
            Player player = context.getPlayer();
            if (!(player instanceof ServerPlayer sp)) {
                return;
            }
            AbstractContainerMenu openMenu = sp.f_36096_;
            // The conditions short-circuit in order, so the replay only runs after the menu and
            // payload checks pass. A false result from applyToHiddenInventoryMenu means it changed
            // nothing: it stops before any change when a slot is unresolved or unusable, or when
            // the carried stack is rejected.
            if (openMenu == sp.f_36095_
                    || !ExternalInventoryMenuClickPacket.hasCompletePlayerInventory(openMenu)
                    || !isValidPayload(packet.quickCraftType, packet.slots, sp.m_150110_().f_35937_)
                    || !applyToHiddenInventoryMenu(sp, packet.quickCraftType, packet.slots)) {
                return;
            }
            // Reached only after a successful replay, which changed the inventory menu and wrote
            // the carried stack into the open menu, so m_38946_ runs on both before the sync
            // packet.
            sp.f_36095_.m_38946_();
            sp.f_36096_.m_38946_();
            SyncExternalCraftingPacket.send(sp);
        });
    }

    /**
     * Accepts type 0 or 1, and 2 only when creative is true. It also needs 2 to 63 references:
     * none null, none RESULT, each in range, none repeated. Example: type 2 with creative false
     * fails the first test; [CRAFTING 3, CRAFTING 3] fails when the second add returns false.
     */
    static boolean isValidPayload(int quickCraftType, List<SlotReference> slots, boolean creative) {
        if ((quickCraftType != 0 && quickCraftType != 1 && (!creative || quickCraftType != 2))
                || slots == null
                || slots.size() < 2
                || slots.size() > MAX_QUICK_CRAFT_SLOTS) {
            return false;
        }
        Set<SlotReference> unique = new HashSet<>();
        for (SlotReference slot : slots) {
            if (slot == null
                    || slot.target() == ExternalInventoryMenuClickPacket.Target.RESULT
                    || !ExternalInventoryMenuClickPacket.isValidTarget(slot.target(), slot.logicalIndex())
                    || !unique.add(slot)) {
                return false;
            }
        }
        return true;
    }

    int quickCraftType() {
        return quickCraftType;
    }

    List<SlotReference> slots() {
        return slots;
    }

    private static boolean applyToHiddenInventoryMenu(
            Player player,
            int quickCraftType,
            List<SlotReference> references
    ) {
        // Every reference is resolved and checked before anything changes, so one bad slot aborts
        // with both menus as they were.
        ArrayList<Slot> resolved = new ArrayList<>(references.size());
        for (SlotReference reference : references) {
            Slot slot = ExternalInventoryMenuClickPacket.findTargetSlot(player, reference.target(), reference.logicalIndex());
            if (slot == null || !ExternalInventoryMenuClickPacket.isTargetUsable(player, reference.target(), slot)) {
                return false;
            }
            resolved.add(slot);
        }
        ItemStack carried = player.f_36096_.m_142621_().m_41777_();
        if (carried.m_41619_()) {
            return false;
        }

        // The drag is played as the start at -999, one step per resolved slot by its menu index,
        // and the end at -999. Each button is built by m_38930_ from stage 0, 1 or 2 and the type.
        player.f_36095_.m_142503_(carried);
        player.f_36095_.m_150399_(-999, AbstractContainerMenu.m_38930_(0, quickCraftType), ClickType.QUICK_CRAFT, player);
        for (Slot slot : resolved) {
            player.f_36095_.m_150399_(slot.f_40219_, AbstractContainerMenu.m_38930_(1, quickCraftType), ClickType.QUICK_CRAFT, player);
        }
        player.f_36095_.m_150399_(-999, AbstractContainerMenu.m_38930_(2, quickCraftType), ClickType.QUICK_CRAFT, player);
        // The carried stack left after the end step goes back to the open menu, so the client
        // cursor matches the inventory menu.
        player.f_36096_.m_142503_(player.f_36095_.m_142621_().m_41777_());
        return true;
    }
}
