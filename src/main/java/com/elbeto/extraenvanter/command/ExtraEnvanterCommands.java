/*
 * Adds the /extraenvanter command tree through Architectury's command registration event. Its
 * subcommands report belt storage, put a fresh belt of a chosen tier in the legs slot, add an
 * upgrade item to the belt, and empty the upgrade slots. Every handler needs a player source. The
 * handlers that change state read BeltInventoryData from the equipped belt and resize its upgrade
 * container to the tier's slot count. They then change it, save, refresh the player's open menus,
 * send a sync packet, and reply. The integer each handler returns becomes the command result.
 */
package com.elbeto.extraenvanter.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.elbeto.extraenvanter.belt.BeltEquipmentResolver;
import com.elbeto.extraenvanter.belt.BeltTier;
import com.elbeto.extraenvanter.belt.UpgradeKind;
import com.elbeto.extraenvanter.data.BeltInventoryData;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.net.SyncBeltDataPacket;
import com.elbeto.extraenvanter.registry.ModItems;

import dev.architectury.event.events.common.CommandRegistrationEvent;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ExtraEnvanterCommands {
    private ExtraEnvanterCommands() {
    }

    /**
     * Only adds a listener; the tree below is built each time the event fires.
     */
    public static void register() {
        CommandRegistrationEvent.EVENT.register((CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext buildContext, Commands.CommandSelection commandSupport) -> {
            registerCommands(dispatcher, buildContext, commandSupport);
        });
    }

    private static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext buildContext, Commands.CommandSelection commandSupport) {
        // Only equip and upgrade carry a permission requirement. storage and clear-upgrades can be
        // run by any player source.
        dispatcher.register(
                Commands.literal("extraenvanter")
                        .then(Commands.literal("storage")
                                .executes(context -> showStorage(context.getSource())))
                        .then(Commands.literal("equip")
                                // Equip and upgrade make new items, so they need the permission level of /give.
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("leather")
                                        .executes(context -> equipBelt(context.getSource(), BeltTier.LEATHER)))
                                .then(Commands.literal("copper")
                                        .executes(context -> equipBelt(context.getSource(), BeltTier.COPPER)))
                                .then(Commands.literal("iron")
                                        .executes(context -> equipBelt(context.getSource(), BeltTier.IRON)))
                                .then(Commands.literal("gold")
                                        .executes(context -> equipBelt(context.getSource(), BeltTier.GOLD)))
                                .then(Commands.literal("diamond")
                                        .executes(context -> equipBelt(context.getSource(), BeltTier.DIAMOND)))
                                .then(Commands.literal("netherite")
                                        .executes(context -> equipBelt(context.getSource(), BeltTier.NETHERITE))))
                        .then(Commands.literal("upgrade")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("stack1")
                                        .executes(context -> installUpgrade(context.getSource(), UpgradeKind.STACK_UPGRADE_I)))
                                .then(Commands.literal("stack2")
                                        .executes(context -> installUpgrade(context.getSource(), UpgradeKind.STACK_UPGRADE_II)))
                                .then(Commands.literal("crafting")
                                        .executes(context -> installUpgrade(context.getSource(), UpgradeKind.CRAFTING_UPGRADE))))
                        .then(Commands.literal("clear-upgrades")
                                .executes(context -> clearUpgrades(context.getSource())))
        );
    }

    /**
     * Returns the tier's module count as the command result.
     */
    private static int equipBelt(CommandSourceStack source, BeltTier tier) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Whatever is in the legs slot is copied back into the inventory before being replaced, so
        // the old item is not lost. The copy keeps the same stack instance from sitting in two
        // places.
        ItemStack previous = player.getItemBySlot(EquipmentSlot.LEGS);
        if (!previous.isEmpty()) {
            player.getInventory().placeItemBackInInventory(previous.copy());
        }
        ItemStack belt = new ItemStack(itemForTier(tier).get());
        player.setItemSlot(EquipmentSlot.LEGS, belt);
        // Reading through a live reference to the stack just placed means save writes into the
        // item now in the slot.
        BeltInventoryData data = BeltInventoryData.readFrom(BeltEquipmentResolver.Handle.liveReference(belt));
        // A fresh belt's upgrade container is sized to the tier before saving, so later reads see
        // the right slot count.
        data.upgradeStacksContainer().resize(tier.upgradeSlotCount());
        data.save();
        // Menus are refreshed server-side first, then the packet brings the client in line with
        // the new belt.
        BeltBackedContainer.refreshPlayerMenus(player);
        SyncBeltDataPacket.send(player);
        source.sendSuccess(() -> Component.literal("Extra Envanter: " + tier.name().toLowerCase() + " kemer takildi."), false);
        return tier.moduleCount();
    }

    /**
     * Returns 1 when an upgrade item is placed and 0 otherwise; failures are reported as plain
     * chat messages.
     */
    private static int installUpgrade(CommandSourceStack source, UpgradeKind kind) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Optional<BeltEquipmentResolver.Handle> handle = BeltEquipmentResolver.findEquippedBelt(player);
        if (handle.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Extra Envanter upgrade: once /extraenvanter equip diamond veya netherite kullan."), false);
            return 0;
        }
        BeltInventoryData data = BeltInventoryData.readFrom(handle.get());
        int requiredSlots = data.tier().upgradeSlotCount();
        // Resizing before the zero check makes the container match the tier even if stored data
        // had another size.
        data.upgradeStacksContainer().resize(requiredSlots);
        if (requiredSlots == 0) {
            source.sendSuccess(() -> Component.literal("Extra Envanter upgrade: bu kemerde upgrade slotu yok."), false);
            return 0;
        }
        // A negative result means no slot is usable; see firstUpgradeSlot for the stack-upgrade
        // rule.
        int freeSlot = firstUpgradeSlot(data, kind);
        if (freeSlot < 0) {
            source.sendSuccess(() -> Component.literal("Extra Envanter upgrade: uygun bos slot yok veya stack upgrade zaten takili."), false);
            return 0;
        }
        data.upgradeStacksContainer().setItem(freeSlot, new ItemStack(itemForUpgrade(kind).get()));
        data.save();
        BeltBackedContainer.refreshPlayerMenus(player);
        SyncBeltDataPacket.send(player);
        source.sendSuccess(() -> Component.literal("Extra Envanter upgrade takildi: " + kind.name().toLowerCase()), false);
        return 1;
    }

    /**
     * Empties every upgrade slot after sizing the container to the tier. Returns 1 even if the
     * slots were already empty.
     */
    private static int clearUpgrades(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Optional<BeltEquipmentResolver.Handle> handle = BeltEquipmentResolver.findEquippedBelt(player);
        if (handle.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Extra Envanter: giyili kemer yok."), false);
            return 0;
        }
        BeltInventoryData data = BeltInventoryData.readFrom(handle.get());
        data.upgradeStacksContainer().resize(data.tier().upgradeSlotCount());
        data.upgradeStacksContainer().clearContent();
        data.save();
        BeltBackedContainer.refreshPlayerMenus(player);
        SyncBeltDataPacket.send(player);
        source.sendSuccess(() -> Component.literal("Extra Envanter: upgrade slotlari temizlendi."), false);
        return 1;
    }

    /**
     * A belt holds at most one stack upgrade of either level. With STACK_UPGRADE_I installed, a
     * stack2 request returns -1 even if slots are free. Crafting upgrades skip that check and take
     * the lowest empty slot. For example, slots [stack I, empty, empty] give 1.
     */
    private static int firstUpgradeSlot(BeltInventoryData data, UpgradeKind kind) {
        if (kind.isStackUpgrade()) {
            for (ItemStack existing : data.upgradeStacks()) {
                // Stacks that resolve to no upgrade kind come back null and are passed over.
                UpgradeKind installed = UpgradeKind.resolve(existing);
                if (installed != null && installed.isStackUpgrade()) {
                    return -1;
                }
            }
        }
        for (int slot = 0; slot < data.upgradeStacksContainer().getContainerSize(); slot++) {
            if (data.upgradeStacksContainer().getItem(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * NONE falls back to the leather belt. No subcommand literal passes NONE.
     */
    private static Supplier<Item> itemForTier(BeltTier tier) {
        return switch (tier) {
            case LEATHER -> ModItems.BELT_LEATHER;
            case COPPER -> ModItems.BELT_COPPER;
            case IRON -> ModItems.BELT_IRON;
            case GOLD -> ModItems.BELT_GOLD;
            case DIAMOND -> ModItems.BELT_DIAMOND;
            case NETHERITE -> ModItems.BELT_NETHERITE;
            case NONE -> ModItems.BELT_LEATHER;
        };
    }

    private static Supplier<Item> itemForUpgrade(UpgradeKind kind) {
        return switch (kind) {
            case STACK_UPGRADE_I -> ModItems.STACK_UPGRADE_I;
            case STACK_UPGRADE_II -> ModItems.STACK_UPGRADE_II;
            case CRAFTING_UPGRADE -> ModItems.CRAFTING_UPGRADE;
        };
    }

    /**
     * Returns the belt inventory's slot count, or 0 with a message when no belt is worn. The
     * message also shows the effective module count, stack limit and tier.
     */
    private static int showStorage(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Optional<BeltEquipmentResolver.Handle> handle = BeltEquipmentResolver.findEquippedBelt(player);
        if (handle.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Extra Envanter storage: giyili kemer yok."), false);
            return 0;
        }
        BeltInventoryData data = BeltInventoryData.readFrom(handle.get());
        int slots = data.inventory().getContainerSize();
        source.sendSuccess(() -> Component.literal(String.format(
                "Extra Envanter storage: %d slot (%d modul), stack limiti: %d, kemer tier: %s",
                slots,
                data.effectiveModuleCount(),
                data.effectiveStackLimit(),
                data.tier()
        )), false);
        return slots;
    }
}
