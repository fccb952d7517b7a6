package com.elbeto.extraenvanter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbeto.extraenvanter.screen.slot.BeltModuleSlot;
import com.elbeto.extraenvanter.screen.slot.CraftingUpgradeSlot;

import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Inventory jobs through the server's menus, as the stand-in game runs them. */
class InventoryJobsTest extends GameTestSupport {
    @Test
    void pickupTopsUpModuleStacksFirst() {
        ServerPlayer player = freshPlayer();
        game().runCommand("extraenvanter equip iron");
        player.inventoryMenu.getSlot(46).set(stack("stone", 5));
        ItemEntity entity = new ItemEntity(game().serverLevel(), stack("stone", 70));
        entity.playerTouch(player);
        assertEquals(64, player.inventoryMenu.getSlot(46).getItem().getCount());
        assertEquals(11, player.getInventory().getItem(0).getCount());
        assertTrue(entity.isRemoved());
    }

    @Test
    void survivalGridIsThreeByThreeWithTheCraftingUpgrade() {
        ServerPlayer player = freshPlayer();
        InventoryMenu menu = player.inventoryMenu;
        assertEquals(108, menu.slots.size());
        assertTrue(menu.slots.subList(103, 108).stream().allMatch(slot -> slot instanceof CraftingUpgradeSlot));
        assertEquals(3, menu.getSlot(3).getContainerSlot());
        assertFalse(menu.getSlot(103).mayPlace(stack("diamond", 1)));

        game().runCommand("extraenvanter equip netherite");
        game().runCommand("extraenvanter upgrade crafting");
        menu.getSlot(1).set(stack("diamond", 1));
        menu.getSlot(2).set(stack("diamond", 1));
        menu.getSlot(103).set(stack("diamond", 1));
        menu.getSlot(4).set(stack("stick", 1));
        menu.getSlot(106).set(stack("stick", 1));
        assertEquals(Items.DIAMOND_PICKAXE, menu.getSlot(0).getItem().getItem());
        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        assertEquals(Items.DIAMOND_PICKAXE, player.getInventory().getItem(8).getItem());
        assertTrue(menu.getSlot(103).getItem().isEmpty());
    }

    @Test
    void creativeSlotWritesReachTheAddedSlotsOnly() {
        ServerPlayer player = freshPlayer();
        game().runCommand("extraenvanter equip iron");
        player.setCreative(true);
        player.connection.handleSetCreativeModeSlot(new ServerboundSetCreativeModeSlotPacket((short) 46, stack("dirt", 7)));
        assertEquals(7, player.inventoryMenu.getSlot(46).getItem().getCount());
        player.connection.handleSetCreativeModeSlot(new ServerboundSetCreativeModeSlotPacket((short) 108, stack("dirt", 1)));
        player.setCreative(false);
    }

    @Test
    void chestGetsBeltSlotsAfterThePlayerInventoryAndShiftClickTopsUpModules() {
        ServerPlayer player = freshPlayer();
        game().runCommand("extraenvanter equip iron");
        game().open("chest");
        AbstractContainerMenu chest = player.containerMenu;
        assertTrue(chest.getSlot(63) instanceof BeltModuleSlot);
        chest.getSlot(63).set(stack("stone", 5));
        chest.getSlot(0).set(stack("stone", 10));
        chest.clicked(0, 0, ClickType.QUICK_MOVE, player);
        assertEquals(15, chest.getSlot(63).getItem().getCount());
        assertTrue(chest.getSlot(0).getItem().isEmpty());
        game().minecraft().screen.onClose();
    }
}
