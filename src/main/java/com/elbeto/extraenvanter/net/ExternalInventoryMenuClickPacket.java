/*
 * Carries one slot click from client to server, addressed as a Target plus an index inside it, and
 * performs it on the player's inventory menu (f_36095_) while another menu with at least 36
 * player-inventory slots is open (f_36096_). isAllowedClick and isValidTarget filter the input,
 * findTargetSlot maps the address to a real Slot, and isTargetUsable gates it.
 * ExternalCraftingQuickCraftPacket reuses these helpers. Client prediction and the server handler
 * both call applyToHiddenInventoryMenu. It passes the open menu's carried stack in, performs the
 * click and passes the carried stack back. On the server, a successful click is followed by
 * m_38946_ on both menus and a SyncExternalCraftingPacket.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.screen.slot.BeltModuleSlot;

import dev.architectury.networking.NetworkManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Represents a click on a belt module, crafting or result slot of the
 * player's hidden inventory menu while another container that shows the
 * full player inventory is open.
 *
 * <p>The client references the slot by a logical {@link Target} plus a
 * within-target index. The server resolves the logical reference into a
 * {@link Slot} on its own inventory menu, checks that the slot is usable
 * and performs the click there, sharing the carried stack with the open
 * container.
 *
 * <p>Only known button/click-type combinations are accepted; quick-craft
 * drags go through {@link ExternalCraftingQuickCraftPacket}.
 */
public final class ExternalInventoryMenuClickPacket {

    /**
     * Each target has a fixed index range, set in isValidTarget: 0 to 53 for MODULE, 0 to 8 for
     * CRAFTING and only 0 for RESULT.
     */
    public enum Target {
        /** Slot is a belt module slot. */
        MODULE,
        /** Slot is one of the 9 crafting input cells. */
        CRAFTING,
        /** Slot is the result/output of the crafting grid. */
        RESULT
    }

    private final Target target;
    private final int logicalIndex;
    private final int button;
    private final ClickType clickType;

    public ExternalInventoryMenuClickPacket(
            Target target,
            int logicalIndex,
            int button,
            ClickType clickType
    ) {
        this.target = target;
        this.logicalIndex = logicalIndex;
        this.button = button;
        this.clickType = clickType;
    }

    /** Sends the click to the server. */
    public static void send(Target target, int logicalIndex, int button, ClickType clickType) {
        ExtraEnvanterNetwork.CHANNEL.sendToServer(
                new ExternalInventoryMenuClickPacket(target, logicalIndex, button, clickType)
        );
    }

    /**
     * Runs the same checks and click on the client's menus so the result shows before the server
     * replies. It returns false with nothing changed when the open menu is the inventory menu,
     * lacks 36 inventory slots, or the click is not allowed.
     */
    public static boolean applyClientPrediction(
            Player player,
            Target target,
            int logicalIndex,
            int button,
            ClickType clickType
    ) {
        if (player == null) {
            return false;
        }
        AbstractContainerMenu openMenu = player.f_36096_;
        if (openMenu == player.f_36095_ || !hasCompletePlayerInventory(openMenu) || !isAllowedClick(target, logicalIndex, button, clickType)) {
            return false;
        }
        return applyToHiddenInventoryMenu(player, target, logicalIndex, button, clickType);
    }

    /**
     * The field order here must match decode: target, index, button, click type.
     */
    public static void encode(ExternalInventoryMenuClickPacket packet, FriendlyByteBuf buf) {
        buf.m_130068_(packet.target);
        buf.m_130130_(packet.logicalIndex);
        buf.m_130130_(packet.button);
        buf.m_130068_(packet.clickType);
    }

    /**
     * Nothing is range-checked while reading; handle checks the values through isAllowedClick
     * before they are used.
     */
    public static ExternalInventoryMenuClickPacket decode(FriendlyByteBuf buf) {
        return new ExternalInventoryMenuClickPacket(
                buf.m_130066_(Target.class),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130066_(ClickType.class)
        );
    }

    public static void handle(
            ExternalInventoryMenuClickPacket packet,
            Supplier<NetworkManager.PacketContext> ctx
    ) {
        NetworkManager.PacketContext context = ctx.get();
        // The menus are changed only inside the queued task, which runs on the game thread.
        context.queue(() -> {
            Player player = context.getPlayer();
            if (!(player instanceof ServerPlayer sp)) return;

            AbstractContainerMenu openMenu = sp.f_36096_;
            // Each early return leaves both menus untouched and sends no sync packet.
            if (openMenu == sp.f_36095_) return;
            if (!hasCompletePlayerInventory(openMenu)) return;
            if (!isAllowedClick(packet.target, packet.logicalIndex, packet.button, packet.clickType)) return;

            boolean applied = applyToHiddenInventoryMenu(
                    sp,
                    packet.target,
                    packet.logicalIndex,
                    packet.button,
                    packet.clickType
            );
            if (!applied) return;
            // Both menus changed, the inventory menu by the click and the open menu by the
            // carried-stack copy, so m_38946_ runs on each before the sync.
            sp.f_36095_.m_38946_();
            sp.f_36096_.m_38946_();
            SyncExternalCraftingPacket.send(sp);
        });
    }

    /**
     * Allows only listed button values for each click type. QUICK_CRAFT is always refused here
     * because drags go through their own packet. Examples: SWAP accepts 0 to 8 and 40, so button 9
     * fails; CLONE accepts 0 or 2, so button 1 fails; a null click type fails before the switch.
     */
    static boolean isAllowedClick(Target target, int logicalIndex, int button, ClickType clickType) {
        if (!isValidTarget(target, logicalIndex) || clickType == null) {
            return false;
        }
        return switch (clickType) {
            case PICKUP, QUICK_MOVE -> button == 0 || button == 1;
            case PICKUP_ALL -> button == 0;
            case SWAP -> (button >= 0 && button < 9) || button == 40;
            case CLONE -> button == 0 || button == 2;
            case THROW -> button == 0 || button == 1;
            case QUICK_CRAFT -> false;
        };
    }

    /**
     * A null target is rejected before the switch; otherwise the index must lie in the target's
     * fixed range.
     */
    static boolean isValidTarget(Target target, int logicalIndex) {
        if (target == null) {
            return false;
        }
        return switch (target) {
            case MODULE -> logicalIndex >= 0 && logicalIndex < 54;
            case CRAFTING -> logicalIndex >= 0 && logicalIndex < 9;
            case RESULT -> logicalIndex == 0;
        };
    }

    /**
     * Walks {@code player}'s inventory menu and returns the {@link Slot}
     * matching the given target + within-target index, or {@code null} if
     * the menu has no such slot.
     */
    public static Slot findTargetSlot(Player player, Target target, int logicalIndex) {
        // Slots are matched in menu order and the first match wins. A MODULE index is moduleIndex
        // * 9 + localIndex, so module 2, local 4 gives 22. A CRAFTING cell is a slot backed by a
        // CraftingContainer whose m_150661_ equals the index. RESULT takes the first ResultSlot;
        // its index is already forced to 0.
        if (player == null || !isValidTarget(target, logicalIndex)) {
            return null;
        }
        for (Slot slot : player.f_36095_.f_38839_) {
            switch (target) {
                case MODULE -> {
                    if (slot instanceof BeltModuleSlot moduleSlot) {
                        int index = moduleSlot.moduleIndex() * 9 + moduleSlot.localIndex();
                        if (index == logicalIndex) {
                            return slot;
                        }
                    }
                }
                case CRAFTING -> {
                    if (slot.f_40218_ instanceof CraftingContainer && slot.m_150661_() == logicalIndex) {
                        return slot;
                    }
                }
                case RESULT -> {
                    if (slot instanceof ResultSlot) {
                        return slot;
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when the menu exposes at least 36 slots backed by the player's
     * {@link Inventory}.
     */
    public static boolean hasCompletePlayerInventory(AbstractContainerMenu menu) {
        // Counts slots backed by an Inventory; an empty menu counts 0 and returns false.
        int inventorySlots = 0;
        for (Slot slot : menu.f_38839_) {
            if (slot.f_40218_ instanceof Inventory) {
                inventorySlots++;
            }
        }
        return inventorySlots >= 36;
    }

    private static boolean applyToHiddenInventoryMenu(
            Player player,
            Target target,
            int logicalIndex,
            int button,
            ClickType clickType
    ) {
        // Both checks come before any change, so a false return leaves the carried stacks of both
        // menus as they were.
        Slot targetSlot = findTargetSlot(player, target, logicalIndex);
        if (targetSlot == null) {
            return false;
        }
        if (!isTargetUsable(player, target, targetSlot)) {
            return false;
        }

        AbstractContainerMenu foreignMenu = player.f_36096_;
        // The inventory menu takes the open menu's carried stack, so the click acts on the stack
        // the cursor holds in the open container.
        player.f_36095_.m_142503_(foreignMenu.m_142621_().m_41777_());
        // A QUICK_MOVE on a module slot goes to quickMoveModuleToPlayer; every other click goes to
        // m_150399_ on the inventory menu using the slot's menu index.
        if (target == Target.MODULE && clickType == ClickType.QUICK_MOVE) {
            quickMoveModuleToPlayer(player, targetSlot);
        } else {
            player.f_36095_.m_150399_(targetSlot.f_40219_, button, clickType, player);
        }
        // The carried stack left after the click goes back to the open menu, keeping the two
        // cursors the same.
        foreignMenu.m_142503_(player.f_36095_.m_142621_().m_41777_());
        return true;
    }

    /**
     * Module slots use only their own m_8010_ check for the player. Any other case needs the
     * inventory menu's BeltBackedContainer with a crafting upgrade, and false when there is none,
     * plus the slot's m_6659_ check. A MODULE target whose slot is not a BeltModuleSlot falls
     * through to the crafting rule.
     */
    public static boolean isTargetUsable(Player player, Target target, Slot slot) {
        if (target == Target.MODULE && slot instanceof BeltModuleSlot moduleSlot) {
            return moduleSlot.m_8010_(player);
        }
        return BeltBackedContainer.forMenu(player.f_36095_)
                .map(BeltBackedContainer::hasCraftingUpgrade)
                .orElse(false)
                && slot.m_6659_();
    }

    private static void quickMoveModuleToPlayer(Player player, Slot source) {
        if (!source.m_8010_(player)) {
            return;
        }
        ItemStack current = source.m_7993_();
        if (current.m_41619_()) {
            return;
        }
        // The player inventory is offered remainder, not the slot's own stack, and moved is taken
        // from the drop in count. Example: the slot holds 64 and m_36054_ leaves 20 in remainder,
        // so moved is 44 and m_6201_ gets 44. If moved is 0 or less, the slot is left as it was.
        ItemStack remainder = current.m_41777_();
        int originalCount = remainder.m_41613_();
        player.m_150109_().m_36054_(remainder);
        int moved = originalCount - remainder.m_41613_();
        if (moved <= 0) {
            return;
        }
        source.m_6201_(moved);
        source.m_6654_();
    }
}
