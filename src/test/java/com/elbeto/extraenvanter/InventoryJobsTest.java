/*
 * Drives item jobs through the server player's menus and checks the resulting slots, counts and
 * packets. Each test begins with freshPlayer(), most then equip a belt tier and upgrades by
 * console command, click or set menu slots and read back slots, inventory items or the storage
 * command's text. In the inventory menu the indices past vanilla's 0 to 45 carry the belt: module
 * slots from 46, upgrade slots 100 and 101, fallback belt slot 102 and grid slots 103 to 107.
 */
package com.elbeto.extraenvanter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbeto.extraenvanter.belt.BeltEquipmentResolver;
import com.elbeto.extraenvanter.data.BeltInventoryData;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.net.CorrectModuleSlotCountPacket;
import com.elbeto.extraenvanter.net.ExtraEnvanterNetwork;
import com.elbeto.extraenvanter.net.SetModuleInventoryEnabledPacket;
import com.elbeto.extraenvanter.net.SyncBeltDataPacket;
import com.elbeto.extraenvanter.screen.slot.BeltModuleSlot;
import com.elbeto.extraenvanter.screen.slot.CraftingUpgradeSlot;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Inventory jobs through the server's menus, as the stand-in game runs them. */
class InventoryJobsTest extends GameTestSupport {
    @Test
    void pickupTopsUpModuleStacksFirst() {
        // Iron belt with 5 stone in slot 46, then 70 stone touched: 59 top the module stack up to
        // 64, the other 11 land in inventory item 0, and the entity is used up.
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
        // 108 slots even with no belt, vanilla's 46 plus the added ones.
        assertEquals(108, menu.slots.size());
        assertTrue(menu.slots.subList(103, 108).stream().allMatch(slot -> slot instanceof CraftingUpgradeSlot));
        // Vanilla's 2x2 grid gives menu slot 3 grid index 2; index 3 here is the 3x3 numbering.
        assertEquals(3, menu.getSlot(3).getContainerSlot());
        assertFalse(menu.getSlot(103).mayPlace(stack("diamond", 1)));

        game().runCommand("extraenvanter equip netherite");
        game().runCommand("extraenvanter upgrade crafting");
        // Diamonds in 1, 2 and 103 form the top row and sticks in 4 and 106 the centre column: the
        // diamond pickaxe recipe, shown in result slot 0.
        menu.getSlot(1).set(stack("diamond", 1));
        menu.getSlot(2).set(stack("diamond", 1));
        menu.getSlot(103).set(stack("diamond", 1));
        menu.getSlot(4).set(stack("stick", 1));
        menu.getSlot(106).set(stack("stick", 1));
        assertEquals(Items.DIAMOND_PICKAXE, menu.getSlot(0).getItem().getItem());
        // The quick move from the result fills from menu slot 44, which is inventory item 8, and
        // consumes the diamond in 103.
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
        // Index 108 is one past the last slot; the handler must take it without throwing.
        player.connection.handleSetCreativeModeSlot(new ServerboundSetCreativeModeSlotPacket((short) 108, stack("dirt", 1)));
        player.setCreative(false);
    }

    @Test
    void chestGetsBeltSlotsAfterThePlayerInventoryAndShiftClickTopsUpModules() {
        ServerPlayer player = freshPlayer();
        game().runCommand("extraenvanter equip iron");
        game().open("chest");
        AbstractContainerMenu chest = player.containerMenu;
        // Belt slots start after the chest and player slots, at 63.
        assertTrue(chest.getSlot(63) instanceof BeltModuleSlot);
        chest.getSlot(63).set(stack("stone", 5));
        chest.getSlot(0).set(stack("stone", 10));
        // The shift-click tops up the module stack: 5 + 10 = 15.
        chest.clicked(0, 0, ClickType.QUICK_MOVE, player);
        assertEquals(15, chest.getSlot(63).getItem().getCount());
        assertTrue(chest.getSlot(0).getItem().isEmpty());
        game().minecraft().screen.onClose();
    }

    @Test
    void craftingTableGetsBeltSlotsButNoPortableGrid() {
        ServerPlayer player = freshPlayer();
        game().runCommand("extraenvanter equip netherite");
        game().runCommand("extraenvanter upgrade crafting");
        game().open("crafting");
        AbstractContainerMenu table = player.containerMenu;
        assertTrue(table.getSlot(46) instanceof BeltModuleSlot);
        // 46 vanilla crafting-table slots plus 56, the count of the inventory menu's 46 to 101, so
        // no second grid is added.
        assertEquals(46 + 56, table.slots.size());
        game().minecraft().screen.onClose();
    }

    @Test
    void moduleSlotsTakeAndSplitByClicksKeepItAfterRelogAndRefuseWhenSwitchedOff() {
        ServerPlayer player = freshPlayer();
        game().runCommand("extraenvanter equip iron");
        player.getInventory().add(stack("stone", 20));
        InventoryMenu menu = player.inventoryMenu;
        // Added stone lands in hotbar slot 36. Pick up all 20, drop them on 46, right-click 46 to
        // take half back (10), then drop those on 47.
        menu.clicked(36, 0, ClickType.PICKUP, player);
        menu.clicked(46, 0, ClickType.PICKUP, player);
        menu.clicked(46, 1, ClickType.PICKUP, player);
        menu.clicked(47, 0, ClickType.PICKUP, player);
        game().relog();
        player = game().serverPlayer();
        menu = player.inventoryMenu;
        assertEquals(10, menu.getSlot(46).getItem().getCount());
        assertEquals(10, menu.getSlot(47).getItem().getCount());

        // The switch goes as a client packet; the tick lets the server handle it before the view
        // is read.
        ExtraEnvanterNetwork.CHANNEL.sendToServer(new SetModuleInventoryEnabledPacket(false));
        game().tick();
        assertFalse(BeltBackedContainer.forMenu(menu).orElseThrow().isModuleInventoryEnabled());
        // Switched off, module slots neither give up stone nor take the carried dirt.
        menu.clicked(46, 0, ClickType.PICKUP, player);
        assertTrue(menu.getCarried().isEmpty());
        menu.setCarried(stack("dirt", 3));
        menu.clicked(48, 0, ClickType.PICKUP, player);
        assertTrue(menu.getSlot(48).getItem().isEmpty());
        assertEquals(3, menu.getCarried().getCount());
        menu.setCarried(ItemStack.EMPTY);
    }

    @Test
    void shiftClickFromTheInventoryTopsUpModuleStacksOnly() {
        ServerPlayer player = freshPlayer();
        game().runCommand("extraenvanter equip diamond");
        game().runCommand("extraenvanter upgrade stack1");
        InventoryMenu menu = player.inventoryMenu;
        // Diamond with one stack upgrade gives a 128 limit. 64 stone: 60 + 64 = 124, all moved. 10
        // stone: 4 fit, 6 go to main slot 9. The dirt matches no module stack, so it goes to slot
        // 10 and empty module 47 stays empty.
        menu.getSlot(46).set(stack("stone", 60));
        menu.getSlot(36).set(stack("stone", 64));
        menu.getSlot(37).set(stack("stone", 10));
        menu.getSlot(38).set(stack("dirt", 5));
        menu.clicked(36, 0, ClickType.QUICK_MOVE, player);
        menu.clicked(37, 0, ClickType.QUICK_MOVE, player);
        menu.clicked(38, 0, ClickType.QUICK_MOVE, player);
        assertEquals(128, menu.getSlot(46).getItem().getCount());
        assertTrue(menu.getSlot(36).getItem().isEmpty());
        assertEquals(6, menu.getSlot(9).getItem().getCount());
        assertEquals(Items.DIRT, menu.getSlot(10).getItem().getItem());
        assertTrue(menu.getSlot(47).getItem().isEmpty());
    }

    @Test
    void upgradeSlotsTakeUpgradesUpToTheTierWithOneStackUpgrade() {
        ServerPlayer player = freshPlayer();
        game().runCommand("extraenvanter equip netherite");
        InventoryMenu menu = player.inventoryMenu;
        menu.setCarried(stack("expandedinventory:stack_upgrade_i", 1));
        // After one stack upgrade in 100, slot 101 refuses a second stack upgrade and stone but
        // takes the crafting upgrade, while 100 may take stack upgrade II instead.
        menu.clicked(100, 0, ClickType.PICKUP, player);
        assertTrue(menu.getCarried().isEmpty());
        assertFalse(menu.getSlot(101).mayPlace(stack("expandedinventory:stack_upgrade_ii", 1)));
        assertTrue(menu.getSlot(100).mayPlace(stack("expandedinventory:stack_upgrade_ii", 1)));
        assertFalse(menu.getSlot(101).mayPlace(stack("stone", 1)));
        assertTrue(menu.getSlot(101).mayPlace(stack("expandedinventory:crafting_upgrade", 1)));
        assertTrue(game().runCommand("extraenvanter storage").contains("stack limiti: 128"));
        assertEquals(128, menu.getSlot(46).getMaxStackSize());

        // With diamond, 101 refuses the crafting upgrade it took under netherite.
        game().runCommand("extraenvanter equip diamond");
        assertTrue(menu.getSlot(100).mayPlace(stack("expandedinventory:crafting_upgrade", 1)));
        assertFalse(menu.getSlot(101).mayPlace(stack("expandedinventory:crafting_upgrade", 1)));
    }

    @Test
    void fallbackBeltSlotCountsAsEquippedAndComesBackAfterRelog() {
        ServerPlayer player = freshPlayer();
        // With the leg slot taken, the belt goes through fallback slot 102, which refuses stone.
        player.setItemSlot(EquipmentSlot.LEGS, stack("iron_leggings", 1));
        InventoryMenu menu = player.inventoryMenu;
        assertFalse(menu.getSlot(102).mayPlace(stack("stone", 1)));
        menu.setCarried(stack("expandedinventory:belt_gold", 1));
        menu.clicked(102, 0, ClickType.PICKUP, player);
        game().tick();
        assertTrue(game().runCommand("extraenvanter storage").contains("(4 modul)"));
        menu.getSlot(46).set(stack("stone", 3));
        // After relog the tier and the 3 stone come back on the new server player.
        game().relog();
        assertTrue(game().runCommand("extraenvanter storage").contains("kemer tier: GOLD"));
        assertEquals(3, game().serverPlayer().inventoryMenu.getSlot(46).getItem().getCount());
    }

    @Test
    void chestPortableGridCraftsOnTheServerAndReturnsItsItemsOnClose() {
        ServerPlayer player = freshPlayer();
        game().runCommand("extraenvanter equip netherite");
        game().runCommand("extraenvanter upgrade crafting");
        game().open("chest");
        AbstractContainerMenu chest = player.containerMenu;
        // 119 is the result, 120 to 122 the top row with 2 diamonds each, 124 and 127 the centre
        // column with 2 and 3 sticks.
        for (int slot : new int[] {120, 121, 122}) chest.getSlot(slot).set(stack("diamond", 2));
        chest.getSlot(124).set(stack("stick", 2));
        chest.getSlot(127).set(stack("stick", 3));
        assertEquals(Items.DIAMOND_PICKAXE, chest.getSlot(119).getItem().getItem());
        // One craft by pickup leaves each diamond slot at 1; the carried pickaxe then goes to menu
        // slot 54.
        chest.clicked(119, 0, ClickType.PICKUP, player);
        assertEquals(Items.DIAMOND_PICKAXE, chest.getCarried().getItem());
        assertEquals(1, chest.getSlot(120).getItem().getCount());
        chest.clicked(54, 0, ClickType.PICKUP, player);
        // Shift-click crafts the second pickaxe into inventory item 8 and uses up the diamonds,
        // leaving chest slot 0 untouched.
        chest.clicked(119, 0, ClickType.QUICK_MOVE, player);
        assertEquals(Items.DIAMOND_PICKAXE, player.getInventory().getItem(8).getItem());
        assertTrue(chest.getSlot(120).getItem().isEmpty());
        assertTrue(chest.getSlot(0).getItem().isEmpty());
        // Closing returns the grid's leftovers: 3 - 2 = 1 stick from 127, into inventory item 1.
        game().minecraft().screen.onClose();
        assertEquals(1, player.getInventory().getItem(1).getCount());
        assertEquals(Items.STICK, player.getInventory().getItem(1).getItem());
    }

    @Test
    void beltDataAndLargeCountsReachTheClient() {
        ServerPlayer player = freshPlayer();
        game().runCommand("extraenvanter equip diamond");
        game().runCommand("extraenvanter upgrade stack2");
        String sync = packetId(SyncBeltDataPacket.class);
        String correct = packetId(CorrectModuleSlotCountPacket.class);
        int syncsBefore = game().packets().getOrDefault(sync, 0);
        int correctionsBefore = game().packets().getOrDefault(correct, 0);
        // 200 stone, above vanilla's 64, makes the server send both a belt sync and a count
        // correction.
        player.inventoryMenu.getSlot(46).set(stack("stone", 200));
        game().tick();
        assertTrue(game().packets().get(sync) > syncsBefore);
        assertTrue(game().packets().get(correct) > correctionsBefore);

        InventoryMenu client = game().clientPlayer().inventoryMenu;
        // A copy of the worn belt is edited through a live handle and pushed; storage index 1
        // shows as menu slot 47.
        ItemStack pushed = player.getItemBySlot(EquipmentSlot.LEGS).copy();
        BeltInventoryData data = BeltInventoryData.readFrom(BeltEquipmentResolver.Handle.liveReference(pushed));
        data.inventory().setItem(1, stack("diamond", 2));
        data.save();
        ExtraEnvanterNetwork.CHANNEL.sendToPlayer(player, new SyncBeltDataPacket(pushed));
        // The 300 on slot 46 applies, the one on empty slot 48 creates nothing, and the one for
        // another container id is ignored, so 46 stays at 300.
        CorrectModuleSlotCountPacket.send(player, client.containerId, 46, 300);
        CorrectModuleSlotCountPacket.send(player, client.containerId, 48, 300);
        CorrectModuleSlotCountPacket.send(player, client.containerId + 1, 46, 400);
        game().tick();
        assertEquals(2, client.getSlot(47).getItem().getCount());
        assertEquals(300, client.getSlot(46).getItem().getCount());
        assertTrue(client.getSlot(48).getItem().isEmpty());
        // A belt whose data the server reset to the default (no component) leaves none on the client.
        pushed.remove(DataComponents.CUSTOM_DATA);
        ExtraEnvanterNetwork.CHANNEL.sendToPlayer(player, new SyncBeltDataPacket(pushed));
        game().tick();
        assertFalse(game().clientPlayer().getItemBySlot(EquipmentSlot.LEGS).has(DataComponents.CUSTOM_DATA));
    }

    private static String packetId(Class<?> packet) {
        // Name-based MD5 UUID of the class name, hyphens dropped, in the key format
        // game().packets() counts under.
        String hex = UUID.nameUUIDFromBytes(packet.getName().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return "S2C expandedinventory:main/" + hex;
    }
}
