/*
 * Plays the client through scripted console input sent with play(): opening screens, clicks,
 * scrolls, drags and key presses. It then checks the mod's client state, the server-side belt
 * container, the personal settings file and pixels of rendered frames. Server commands run through
 * game().runCommand equip belts and fit upgrades before a screen opens. ModuleLayoutManager gives
 * bounds relative to the screen's gui left and top, so every click adds those offsets back.
 */
package com.elbeto.extraenvanter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbeto.extraenvanter.belt.BeltTier;
import com.elbeto.extraenvanter.client.ClientPersonalSettings;
import com.elbeto.extraenvanter.client.ControlDrawerState;
import com.elbeto.extraenvanter.client.LayoutHistoryState;
import com.elbeto.extraenvanter.client.ModuleLayoutManager;
import com.elbeto.extraenvanter.client.ModuleLayoutManager.ModuleBounds;
import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.data.PersonalSettingsData;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.logic.LayoutPreset;
import com.elbeto.extraenvanter.logic.LayoutValidator;
import com.elbeto.extraenvanter.mixin.AbstractContainerScreenAccessor;
import com.elbeto.extraenvanter.net.LoadCustomLayoutPacket;
import com.elbeto.extraenvanter.net.SaveCustomLayoutPacket;
import com.google.gson.Gson;

import dev.architectury.platform.Platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.junit.jupiter.api.Test;

/** Client jobs as a person plays them: console input through the screens, with the mod's hooks woven in. */
class ClientJobsTest extends GameTestSupport {
    /**
     * Returns the open screen as a container screen; each caller uses it only while such a screen
     * is open.
     */
    private static AbstractContainerScreen<?> screen() {
        return (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
    }

    /** Clicks the middle of a control the layout manager places, in the open screen's coordinates. */
    private static void click(ModuleBounds bounds) {
        AbstractContainerScreen<?> screen = screen();
        // Example: with gui left 100, bounds x 10 and width 20, the click lands at x = 100 + 10 +
        // 10 = 120. An odd width rounds the half down.
        play("click " + (screen.getGuiLeft() + bounds.x() + bounds.width() / 2) + " " + (screen.getGuiTop() + bounds.y() + bounds.height() / 2));
    }

    private static PersonalSettingsData savedSettings() throws IOException {
        // Reads the settings file from the config folder with Gson, so the checks see what was
        // written to disk and not only the in-memory values.
        return new Gson().fromJson(Files.readString(Platform.getConfigFolder().resolve("expandedinventory-personal.json")), PersonalSettingsData.class);
    }

    private static int pixel(int x, int y) {
        // Takes one ARGB pixel from a newly rendered frame, so each call reflects the input played
        // before it.
        return Minecraft.getInstance().renderFrame().image().getRGB(x, y);
    }

    @Test
    void panelsAndTheDrawerShowOnlyWithABelt() {
        freshPlayer();
        play("open inventory");
        // Sampled with no belt, this pixel serves as the plain background that the panels later
        // cover.
        int background = pixel(60, 18);
        assertTrue(ModuleLayoutManager.visibleExtraAreas(screen()).isEmpty());
        game().runCommand("extraenvanter equip netherite");
        game().runCommand("extraenvanter upgrade crafting");
        for (String kind : new String[] {"inventory", "chest"}) {
            play("open " + kind);
            // A netherite belt with a crafting upgrade shows its six module panels plus two
            // further areas, on both screens.
            assertEquals(6 + 2, ModuleLayoutManager.visibleExtraAreas(screen()).size(), kind);
            assertNotEquals(background, pixel(60, 18), kind);
        }
        // The bounds are taken while the chest is open and then checked on a fresh inventory
        // screen, two pixels inside the crafting panel's corner.
        ModuleBounds crafting = ModuleLayoutManager.craftingPanelBounds(screen());
        play("open inventory");
        assertNotEquals(background, pixel(screen().getGuiLeft() + crafting.x() + 2, screen().getGuiTop() + crafting.y() + 2));
    }

    @Test
    void aCraftingTableKeepsItsOwnGridAndResultBesideThePanels() {
        freshPlayer();
        game().runCommand("extraenvanter equip netherite");
        game().runCommand("extraenvanter upgrade crafting");
        play("open crafting");
        // These are the vanilla crafting-table places: the result at x 124, and slot 9, the grid's
        // last cell at column 2 and row 2.
        assertEquals(124, screen().getMenu().getSlot(0).x);
        assertEquals(30 + 2 * 18, screen().getMenu().getSlot(9).x);
        assertEquals(17 + 2 * 18, screen().getMenu().getSlot(9).y);
    }

    @Test
    void drawerExpandsScrollsSelectsResizesAndEscapeCollapsesItFirst() {
        freshPlayer();
        game().runCommand("extraenvanter equip netherite");
        play("open inventory");
        click(ModuleLayoutManager.drawerTitleBounds(screen()));
        assertTrue(ControlDrawerState.isMenuBodyExpanded());
        // One click on next moves the selection from module 0 to module 1 of six.
        click(ModuleLayoutManager.nextModuleButtonBounds(screen()));
        assertEquals(1, ControlDrawerState.selectedModule(6));
        // A negative scroll amount moves the drawer content down, which raises the offset above
        // zero.
        play("scroll 60 200 -2");
        int scrolled = ControlDrawerState.scrollOffset();
        assertTrue(scrolled > 0);
        // A middle-button drag that moves the pointer 12 pixels down lowers the offset by exactly
        // 12, because the content follows the pointer.
        play("press 60 200 middle", "move 60 212", "release 60 212 middle");
        assertEquals(scrolled - 12, ControlDrawerState.scrollOffset());
        ModuleBounds drawer = ModuleLayoutManager.controlDrawerBounds(screen());
        // The scrollbar is taken to lie 5 pixels in from the drawer's right edge.
        int scrollbarX = screen().getGuiLeft() + drawer.x() + drawer.width() - 5;
        // Dragging the thumb down to y 359, well past the track, drives the offset to its clamp at
        // maxScroll.
        play("press " + scrollbarX + " 60", "move " + scrollbarX + " 359", "release " + scrollbarX + " 359");
        assertEquals(ControlDrawerState.maxScroll(), ControlDrawerState.scrollOffset());
        int edge = screen().getGuiLeft() + ModuleLayoutManager.drawerRightResizeHandleBounds(screen()).x() + 1;
        // Pulling the right resize handle 30 pixels left makes the drawer narrower than before.
        play("press " + edge + " 100", "move " + (edge - 30) + " 100", "release " + (edge - 30) + " 100");
        assertTrue(ModuleLayoutManager.controlDrawerBounds(screen()).width() < drawer.width());
        // Escape closes in stages. The first press only collapses the drawer body and leaves the
        // drawer and the screen open; the second press closes the screen.
        play("key escape");
        assertFalse(ControlDrawerState.isMenuBodyExpanded());
        assertTrue(ControlDrawerState.isOpen());
        play("key escape");
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void wideningTheDrawerMovesThePanelsOutOfItsWay() {
        freshPlayer();
        game().runCommand("extraenvanter equip netherite");
        play("open creative", "tab 0");
        click(ModuleLayoutManager.drawerTitleBounds(screen()));
        int edge = screen().getGuiLeft() + ModuleLayoutManager.drawerRightResizeHandleBounds(screen()).x() + 1;
        // After the drawer is widened 150 pixels, no visible area other than the drawer itself may
        // overlap it.
        play("press " + edge + " 100", "move " + (edge + 150) + " 100", "release " + (edge + 150) + " 100");
        ModuleBounds drawer = ModuleLayoutManager.controlDrawerBounds(screen());
        assertTrue(ModuleLayoutManager.visibleExtraAreas(screen()).stream().noneMatch(area -> !area.equals(drawer) && area.intersects(drawer)));
    }

    @Test
    void moduleInventoryToggleHidesPanelsAndSwitchesTheServerFlag() {
        freshPlayer();
        game().runCommand("extraenvanter equip iron");
        play("open chest");
        click(ModuleLayoutManager.drawerTitleBounds(screen()));
        // Turning module inventory off clears the flag on the server's belt container and leaves
        // one extra area on screen.
        click(ModuleLayoutManager.drawerModuleInventoryToggleBounds(screen()));
        assertFalse(BeltBackedContainer.forMenu(game().serverPlayer().containerMenu).orElseThrow().isModuleInventoryEnabled());
        assertEquals(1, ModuleLayoutManager.visibleExtraAreas(screen()).size());
        // The m key turns the flag back on, and the iron belt's three module panels return beside
        // one more area.
        play("key m");
        assertTrue(BeltBackedContainer.forMenu(game().serverPlayer().containerMenu).orElseThrow().isModuleInventoryEnabled());
        click(ModuleLayoutManager.drawerTitleBounds(screen()));
        assertEquals(3 + 1, ModuleLayoutManager.visibleExtraAreas(screen()).size());
    }

    @Test
    void themeMenuColourAndWidthGoToTheSettingsFile() throws IOException {
        freshPlayer();
        game().runCommand("extraenvanter equip netherite");
        play("open inventory");
        click(ModuleLayoutManager.drawerTitleBounds(screen()));
        // Fifty steps overshoot the end, so the offset sits at its maximum before the theme button
        // is clicked.
        play("scroll 60 200 -50");
        click(ModuleLayoutManager.themeButtonBounds(screen(), PersonalSettingsData.Theme.DARK));
        click(ModuleLayoutManager.menuColorToggleBounds(screen()));
        play("scroll 60 200 -50");
        click(ModuleLayoutManager.menuColorPresetBounds(screen(), 2));
        // The colour from preset 2 is kept so that the later slider drag can be shown to have
        // changed it.
        int preset = ClientPersonalSettings.menuColor();
        // The red slider dragged to its left end outside edit mode: the release ends the drag and saves the colour.
        click(ModuleLayoutManager.menuColorActionBounds(screen(), ModuleLayoutManager.MenuColorAction.CUSTOM));
        Minecraft.getInstance().renderFrame(); // the drawer's scroll range follows the opened sliders
        ModuleBounds red = ModuleLayoutManager.menuColorSliderBounds(screen(), 0);
        int x = screen().getGuiLeft() + red.x(), y = screen().getGuiTop() + red.y() + red.height() / 2;
        // The press lands one pixel inside the red slider's left end, the pointer moves 5 pixels
        // past that end, and then the button is released.
        play("press " + (x + 1) + " " + y, "move " + (x - 5) + " " + y, "release " + (x - 5) + " " + y);
        assertFalse(ControlDrawerState.isDraggingMenuColorChannel());
        // Personal settings are stored per profile, keyed by the player's UUID string.
        String profile = Minecraft.getInstance().player.getUUID().toString();
        assertNotEquals(preset, ClientPersonalSettings.menuColor());
        // The file matches the in-memory colour, so the release wrote the settings file.
        assertEquals(ClientPersonalSettings.menuColor(), savedSettings().menuColor(profile));
        int width = ClientPersonalSettings.drawerWidthPercent();
        int edge = screen().getGuiLeft() + ModuleLayoutManager.drawerRightResizeHandleBounds(screen()).x() + 1;
        // Widening the drawer by 20 pixels must raise its stored width percent. The file read
        // afterwards must hold the theme, the colour and the width together.
        play("press " + edge + " 100", "move " + (edge + 20) + " 100", "release " + (edge + 20) + " 100");
        PersonalSettingsData saved = savedSettings();
        assertEquals(PersonalSettingsData.Theme.DARK, saved.theme(profile));
        assertNotEquals(PersonalSettingsData.DEFAULT_MENU_COLOR, saved.menuColor(profile));
        assertTrue(saved.drawerWidthPercent(profile) > width);
    }

    @Test
    void personalLayoutsSaveToASlotAndLoadOnTheServer() throws IOException {
        freshPlayer();
        game().runCommand("extraenvanter equip netherite");
        play("open inventory");
        click(ModuleLayoutManager.drawerTitleBounds(screen()));
        play("scroll 60 200 -50");
        click(ModuleLayoutManager.layoutPresetBounds(screen(), LayoutPreset.CUSTOM));
        // Each time, the layout is read back from the server's belt container to see what the
        // client's click sent.
        LayoutData server = BeltBackedContainer.forMenu(game().serverPlayer().inventoryMenu).orElseThrow().layout().orElseThrow();
        // The six modules' custom positions are captured so that the loads below can be compared
        // with them.
        Map<Integer, LayoutData.PixelPosition> custom = server.customPositionSnapshot(6);
        click(ModuleLayoutManager.savedCustomLayoutSlotBounds(screen(), 1));
        click(ModuleLayoutManager.saveCustomLayoutBounds(screen()));
        // Switching to the all-right preset turns custom placement off on the server, so the load
        // that follows has something to restore.
        click(ModuleLayoutManager.layoutPresetBounds(screen(), LayoutPreset.ALL_RIGHT));
        server = BeltBackedContainer.forMenu(game().serverPlayer().inventoryMenu).orElseThrow().layout().orElseThrow();
        assertFalse(server.isCustomPlacementEnabled());
        click(ModuleLayoutManager.loadCustomLayoutBounds(screen()));
        server = BeltBackedContainer.forMenu(game().serverPlayer().inventoryMenu).orElseThrow().layout().orElseThrow();
        assertTrue(server.isCustomPlacementEnabled());
        assertEquals(custom, server.customPositionSnapshot(6));
        // The personal file also holds the same positions, under this player's UUID and slot 1.
        assertEquals(custom, savedSettings().loadLayout(Minecraft.getInstance().player.getUUID().toString(), 1, 6).orElseThrow().modulePositions());

        // The server's own layout slots: slot 0 saved, module 0 moved away, then slot 0 reloaded.
        BeltBackedContainer belt = BeltBackedContainer.forMenu(game().serverPlayer().inventoryMenu).orElseThrow();
        // A tick after each packet lets the server handle it before the layout is checked.
        SaveCustomLayoutPacket.send(0);
        play("tick");
        // setCustomPosition returns true when it accepts the position, and persistLayout stores
        // the moved layout, so the load must overwrite a saved change.
        assertTrue(LayoutValidator.setCustomPosition(belt.layout().orElseThrow(), 0, 6, -1000, -1000));
        belt.persistLayout();
        LoadCustomLayoutPacket.send(0);
        play("tick");
        assertEquals(custom, belt.layout().orElseThrow().customPositionSnapshot(6));
    }

    @Test
    void drawerSectionsShowTheirInfoTooltips() {
        freshPlayer();
        game().runCommand("extraenvanter equip iron");
        play("open chest");
        click(ModuleLayoutManager.drawerTitleBounds(screen()));
        ModuleBounds info = ModuleLayoutManager.drawerSectionInfoBounds(screen(), ModuleLayoutManager.DrawerSection.MODULE);
        int x = screen().getGuiLeft() + info.x() + 3, y = screen().getGuiTop() + info.y() + 3;
        // The tooltip box opens right of and above the pointer.
        play("move 600 350");
        // The pointer is first sent far away and the pixel is recorded. Then the pointer is placed
        // 3 pixels inside the info icon, and a changed pixel shows that the tooltip drew there.
        int plain = pixel(x + 14, y - 10);
        play("move " + x + " " + y);
        assertNotEquals(plain, pixel(x + 14, y - 10));
    }

    @Test
    void effectIconsMoveRightOfThePanelsWithABelt() {
        freshPlayer();
        play("effect speed", "open inventory");
        int y = screen().getGuiTop() + 4;
        // Without a belt, this pixel 4 pixels right of the screen image holds the speed effect
        // icon's colour.
        int beside = screen().getGuiLeft() + ((AbstractContainerScreenAccessor) screen()).extraenvanter$getImageWidth() + 4;
        int icon = pixel(beside, y);
        game().runCommand("extraenvanter equip netherite");
        play("open inventory");
        BeltBackedContainer belt = ModuleLayoutManager.containerOf(screen()).orElseThrow();
        // Right edge of module panel 3 in screen coordinates; the icon colour must appear within
        // 32 pixels to the right of it.
        int panelsRight = screen().getGuiLeft() + ModuleLayoutManager.panelBounds(screen(), belt, 3).x() + ModuleLayoutManager.panelBounds(screen(), belt, 3).width();
        // One frame serves both checks, so they see the same image.
        BufferedImage frame = Minecraft.getInstance().renderFrame().image();
        assertNotEquals(icon, frame.getRGB(beside, y));
        assertTrue(IntStream.range(panelsRight, panelsRight + 32).anyMatch(x -> frame.getRGB(x, y) == icon));
    }

    @Test
    void aCarriedStackClickedOnAPanelIsNotThrownOnAnyScreen() {
        freshPlayer();
        game().runCommand("extraenvanter equip iron");
        game().serverPlayer().getInventory().add(stack("stone", 5));
        for (String kind : new String[] {"inventory", "chest", "crafting", "furnace", "creative"}) {
            play("open " + kind);
            Slot hotbar = screen().getMenu().slots.stream()
                    .filter(slot -> slot.container instanceof Inventory && slot.getContainerSlot() == 0).findFirst().orElseThrow();
            // The five stone are picked up from hotbar slot 0, then the carried stack is clicked
            // one pixel inside panel 0.
            play("click " + (screen().getGuiLeft() + hotbar.x + 8) + " " + (screen().getGuiTop() + hotbar.y + 8));
            ModuleBounds panel = ModuleLayoutManager.panelBounds(screen(), ModuleLayoutManager.containerOf(screen()).orElseThrow(), 0);
            play("click " + (screen().getGuiLeft() + panel.x() + 1) + " " + (screen().getGuiTop() + panel.y() + 1));
            // All five must still be carried, and the server level's entity list must stay empty.
            assertEquals(5, screen().getMenu().getCarried().getCount(), kind);
            assertTrue(game().serverLevel().getEntities().isEmpty(), kind);
            play("close");
        }
    }

    @Test
    void closingTheInventoryResetsTheDrawerAndHistoryOtherScreensOnlyEndDrags() {
        freshPlayer();
        game().runCommand("extraenvanter equip netherite");
        play("open inventory");
        click(ModuleLayoutManager.drawerTitleBounds(screen()));
        play("scroll 60 200 -50");
        click(ModuleLayoutManager.layoutPresetBounds(screen(), LayoutPreset.ALL_RIGHT));
        // After the all-right preset is applied, there is a step to undo.
        assertTrue(LayoutHistoryState.canUndo());
        // Closing the player inventory clears the undo history and collapses the drawer.
        play("close");
        assertFalse(LayoutHistoryState.canUndo());
        assertFalse(ControlDrawerState.isMenuBodyExpanded());

        play("open chest");
        click(ModuleLayoutManager.drawerTitleBounds(screen()));
        ModuleBounds drawer = ModuleLayoutManager.controlDrawerBounds(screen());
        // A press on the scrollbar, with no release, starts a scrollbar drag.
        play("press " + (screen().getGuiLeft() + drawer.x() + drawer.width() - 5) + " 60");
        assertTrue(ControlDrawerState.isDraggingScrollbar());
        // Closing the chest ends that drag but leaves the drawer expanded.
        play("close");
        assertFalse(ControlDrawerState.isDraggingScrollbar());
        assertTrue(ControlDrawerState.isMenuBodyExpanded());
    }

    @Test
    void hoveringTheLegsSlotRevealsTheFallbackBeltSlot() {
        freshPlayer();
        play("open inventory");
        // Slot 7 of the inventory menu is the legs armour slot; slot 102 is the fallback belt slot
        // checked against it.
        Slot legs = screen().getMenu().getSlot(7);
        Slot belt = screen().getMenu().getSlot(102);
        play("move 600 350");
        // With the pointer away from the legs slot, the belt slot is parked far off screen, below
        // x -1000.
        assertTrue(belt.x < -1000);
        play("move " + (screen().getGuiLeft() + legs.x + 8) + " " + (screen().getGuiTop() + legs.y + 8));
        // Hovering the legs slot places the belt slot one slot width, 18, to its right on the same
        // row.
        assertEquals(legs.x + 18, belt.x);
        assertEquals(legs.y, belt.y);
    }

    @Test
    void theWornBeltLayerDrawsEachTierAndNotForInvisiblePlayers() {
        freshPlayer();
        // With no belt worn, render reports nothing drawn.
        assertEquals("nothing drawn", play("render").trim());
        for (BeltTier tier : new BeltTier[] {BeltTier.LEATHER, BeltTier.COPPER, BeltTier.IRON, BeltTier.GOLD, BeltTier.DIAMOND, BeltTier.NETHERITE}) {
            String name = tier.name().toLowerCase(Locale.ROOT);
            game().runCommand("extraenvanter equip " + name);
            // After a tick, each tier renders from the texture named after it, as 12 quads.
            assertTrue(play("tick", "render").startsWith("expandedinventory:textures/entity/belt/" + name + ".png: 12 quads"), name);
        }
        // An invisible player draws nothing even while still wearing the netherite belt.
        assertEquals("nothing drawn", play("render invisible").trim());
    }
}
