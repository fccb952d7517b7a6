package com.elbeto.extraenvanter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbeto.extraenvanter.belt.BeltEquipmentResolver;
import com.elbeto.extraenvanter.client.ModuleLayoutManager;
import com.elbeto.extraenvanter.data.BeltInventoryData;
import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.data.LayoutData.Edge;
import com.elbeto.extraenvanter.data.LayoutData.ModulePosition;
import com.elbeto.extraenvanter.data.LayoutData.PixelPosition;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/**
 * Edit-mode jobs played on the survival and creative inventory screens as a person does (GUI pixels of the
 * 640x360 screen), checked in the layout the server saved on the belt.
 */
class EditModeJobsTest extends GameTestSupport {
    /**
     * A netherite belt with the crafting upgrade, the inventory open, the drawer expanded (its title) and edit mode on
     * (its Edit toggle). Module panels stand left and right of the image, the crafting panel below it.
     */
    private static ServerPlayer editing(String... more) {
        ServerPlayer player = freshPlayer();
        play("/extraenvanter equip netherite", "/extraenvanter upgrade crafting");
        play(more);
        play("open inventory", "click 60 18", "click 64 73");
        return player;
    }

    private static LayoutData savedLayout() {
        return BeltInventoryData.readFrom(BeltEquipmentResolver.findEquippedBelt(game().serverPlayer()).orElseThrow()).layout();
    }

    private static void drag(int fromX, int fromY, int toX, int toY) {
        play("press " + fromX + " " + fromY, "move " + toX + " " + toY, "release " + toX + " " + toY);
    }

    private static int sentToServer() {
        return game().packets().entrySet().stream().filter(entry -> entry.getKey().startsWith("C2S"))
                .mapToInt(entry -> entry.getValue()).sum();
    }

    @Test
    void panelDragsSwapGridCellsMoveTheCraftingPanelAndPlacePixels() {
        editing();
        // Module 0 (top left) onto module 5's cell (bottom right): they swap.
        drag(200, 100, 440, 300);
        assertEquals(new ModulePosition(Edge.RIGHT, 0, 2), savedLayout().positionFor(0).orElseThrow());
        assertEquals(new ModulePosition(Edge.LEFT, 0, 0), savedLayout().positionFor(5).orElseThrow());

        // The crafting panel's title to the free space right of the modules.
        drag(320, 275, 552, 105);
        assertEquals(new PixelPosition(257, 2), savedLayout().craftingPanelPosition().orElseThrow());

        // Layout "Custom" (drawer scrolled), then module 1 to the free bottom-right corner.
        play("scroll 60 200 -3", "click 95 276");
        assertTrue(savedLayout().isCustomPlacementEnabled());
        drag(200, 165, 520, 300);
        assertEquals(new PixelPosition(258, 188), savedLayout().customPositionFor(1).orElseThrow());
    }

    @Test
    void presetsPlaceEveryModuleAndCustomTurnsOnAndOff() {
        editing();
        // Layout buttons: Balanced and Custom above All Left and All Right.
        play("scroll 60 200 -3", "click 37 295");
        assertEquals(new ModulePosition(Edge.LEFT, 1, 1), savedLayout().positionFor(4).orElseThrow());
        play("click 95 295");
        assertEquals(new ModulePosition(Edge.RIGHT, 0, 0), savedLayout().positionFor(0).orElseThrow());
        play("click 37 276");
        assertEquals(new ModulePosition(Edge.RIGHT, 0, 1), savedLayout().positionFor(4).orElseThrow());
        assertEquals(new ModulePosition(Edge.LEFT, 0, 0), savedLayout().positionFor(0).orElseThrow());

        play("click 95 276");
        assertTrue(savedLayout().isCustomPlacementEnabled());
        assertEquals(6, savedLayout().customPositionSnapshot(6).size());
        play("click 95 276");
        assertFalse(savedLayout().isCustomPlacementEnabled());
    }

    @Test
    void multiSelectMergesSplitsAndDragsAGroup() {
        editing();
        // Multi-select keeps the focused module 0 selected; ticking module 1's box makes a pair, then Merge.
        play("scroll 60 200 -3", "click 64 143", "click 224 156", "click 37 162");
        assertEquals(List.of(0, 1), savedLayout().mergeGroupOf(0).orElseThrow().members());
        // Merging cleared the selection: tick the group, then Split.
        play("click 224 94", "click 95 162");
        assertFalse(savedLayout().isMerged(0));

        play("click 224 94", "click 224 156");
        drag(200, 100, 520, 100);
        LayoutData saved = savedLayout();
        assertTrue(saved.isCustomPlacementEnabled());
        assertEquals(new PixelPosition(258, -9), saved.customPositionFor(0).orElseThrow());
        assertEquals(new PixelPosition(258, 53), saved.customPositionFor(1).orElseThrow());
    }

    @Test
    void undoAndRedoReachTheServer() {
        editing();
        // All Right, then Undo and Redo.
        play("scroll 60 200 -3", "click 95 295", "click 37 162");
        assertEquals(new ModulePosition(Edge.LEFT, 0, 0), savedLayout().positionFor(0).orElseThrow());
        play("click 95 162");
        assertEquals(new ModulePosition(Edge.RIGHT, 0, 0), savedLayout().positionFor(0).orElseThrow());
    }

    @Test
    void presetSliderAndResetColourModulesAndTheCraftingPanel() {
        editing();
        int red = ModuleLayoutManager.colorPreset(0);
        // The first palette colour on the focused module 0, then Custom and the red slider dragged.
        play("scroll 60 200 -3", "click 20 201");
        assertEquals(red, savedLayout().colorFor(0));
        play("click 37 237");
        drag(20, 197, 60, 197);
        int slid = savedLayout().colorFor(0);
        assertNotEquals(red, slid);
        assertEquals(red & 0xFF00FFFF, slid & 0xFF00FFFF);
        play("click 95 232");
        assertFalse(savedLayout().hasExplicitColor(0));

        // A click on the crafting panel picks its colour; the sixth palette colour, then Reset.
        play("click 320 300", "click 111 201");
        assertEquals(ModuleLayoutManager.colorPreset(5), savedLayout().craftingPanelColor());
        play("click 95 237");
        assertFalse(savedLayout().hasExplicitCraftingPanelColor());
    }

    @Test
    void hidingAModuleOrTheCraftingPanelStaysOnTheClient() {
        freshPlayer();
        play("/extraenvanter equip netherite", "/extraenvanter upgrade crafting", "open inventory", "click 60 18");
        InventoryMenu menu = game().minecraft().player.inventoryMenu;
        int sent = sentToServer();
        int hidden = ModuleLayoutManager.HIDDEN_BOUNDS.x();
        // The drawer's Visible (module 0) and Crafting toggles, off and on again.
        play("click 64 92", "click 64 130");
        assertEquals(hidden, menu.getSlot(46).x);
        assertNotEquals(hidden, menu.getSlot(55).x);
        assertEquals(hidden, menu.getSlot(103).x);
        assertEquals(sent, sentToServer());
        play("click 64 92", "click 64 130");
        assertNotEquals(hidden, menu.getSlot(46).x);
        assertNotEquals(hidden, menu.getSlot(103).x);
    }

    @Test
    void shiftClickMovesUpgradesBetweenTheirSlotsAndTheInventory() {
        ServerPlayer player = editing("give expandedinventory:stack_upgrade_i");
        // The crafting upgrade in the drawer's first upgrade slot, then the stack upgrade in the hotbar.
        play("click 57 167 shift");
        assertTrue(player.inventoryMenu.getSlot(100).getItem().isEmpty());
        assertEquals(stack("expandedinventory:crafting_upgrade", 1).getItem(), player.inventoryMenu.getSlot(9).getItem().getItem());
        play("click 248 247 shift");
        assertEquals(stack("expandedinventory:stack_upgrade_i", 1).getItem(), player.inventoryMenu.getSlot(100).getItem().getItem());
        assertTrue(player.inventoryMenu.getSlot(36).getItem().isEmpty());
    }

    @Test
    void creativeTabsShowBeltSlotsWhoseClicksReachTheServer() {
        ServerPlayer player = freshPlayer();
        // Opening the survival inventory first ends edit mode that earlier tests left on.
        play("/extraenvanter equip netherite", "give stone 10", "open inventory", "open creative", "click 238 262", "click 171 99");
        assertEquals(10, player.inventoryMenu.getSlot(46).getItem().getCount());
        assertTrue(player.inventoryMenu.getSlot(36).getItem().isEmpty());

        // On an item tab: half of module 0's first slot into its second slot.
        play("tab 1", "click 171 99 right", "click 189 99");
        assertEquals(5, player.inventoryMenu.getSlot(46).getItem().getCount());
        assertEquals(Items.STONE, player.inventoryMenu.getSlot(47).getItem().getItem());
        assertEquals(5, player.inventoryMenu.getSlot(47).getItem().getCount());
        play("tab 0", "close");
        player.setCreative(false);
        game().minecraft().player.setCreative(false);
    }
}
