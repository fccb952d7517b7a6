/*
 * Drives a scripted client through the mod's partner integrations and checks its effect on each:
 * exclusion areas, item drops and recipe transfers for JEI, REI and EMI, where an FTB Library
 * sidebar button sits next to the module drawer, and the belt and crafting slots added to a
 * Sophisticated Storage menu. Each test starts from freshPlayer(), sets up equipment with the
 * extraenvanter commands and opens a screen through play(). It then compares what the partner
 * reports with the mod's own ModuleLayoutManager geometry or with the player's menu contents.
 * Helpers turn GUI-relative bounds and slot positions into screen coordinates by adding
 * getGuiLeft() and getGuiTop().
 */
package com.elbeto.extraenvanter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbeto.extraenvanter.client.ModuleInventoryToggleController;
import com.elbeto.extraenvanter.client.ModuleLayoutManager;
import com.elbeto.extraenvanter.screen.slot.BeltModuleSlot;
import com.elbeto.extraenvanter.screen.slot.CraftingUpgradeSlot;

import dev.ftb.mods.ftblibrary.sidebar.SidebarGroupGuiButton;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.hosts.RecipeViewer;

/** Partner-mod jobs on the stand-in hosts, named as the launch setting does; each test class runs in its own JVM (mod/pom.xml). */
class PartnerJobsTest extends GameTestSupport {
    static {
        // The property is set in a static initializer, so it exists once the class is initialized
        // and before any of its tests runs.
        System.setProperty("standin.mods", "jei,roughlyenoughitems,emi,ftblibrary,sophisticatedstorage");
    }

    private static RecipeViewer viewer(String name) {
        // Finds the viewer by its name() among RecipeViewer.LOADED; an unknown name makes
        // orElseThrow throw NoSuchElementException, which fails the test.
        return RecipeViewer.LOADED.stream().filter(viewer -> viewer.name().equals(name)).findFirst().orElseThrow();
    }

    private static AbstractContainerScreen<?> screen(String kind) {
        // The current screen is cast after opening, so a kind that does not open a container
        // screen ends in ClassCastException.
        play("open " + kind, "move 600 350");
        return (AbstractContainerScreen<?>) game().minecraft().screen;
    }

    private static List<String> areas(String viewer, AbstractContainerScreen<?> screen) {
        // Rectangles are compared through their toString forms, so assertEquals on two lists
        // checks position and size, in order.
        return viewer(viewer).exclusionAreas(screen).stream().map(Rect2i::toString).toList();
    }

    /** The layout's visible areas shifted into screen coordinates. */
    private static List<String> layoutAreas(AbstractContainerScreen<?> screen) {
        // The layout's bounds are relative to the container's top-left corner, so they are shifted
        // into the viewer's screen space; for example, a bound at x=10 on a screen with guiLeft
        // 100 becomes x=110.
        return ModuleLayoutManager.visibleExtraAreas(screen).stream().map(bounds -> new Rect2i(screen.getGuiLeft() + bounds.x(),
                screen.getGuiTop() + bounds.y(), bounds.width(), bounds.height()).toString()).toList();
    }

    /** Drops the stack on the menu slot where the screen shows it now, or clicks it. */
    private static String dropOn(String viewer, AbstractContainerScreen<?> screen, String item, int slotIndex) {
        Slot slot = screen.getMenu().getSlot(slotIndex);
        // The point is 4 pixels in from the slot's top-left corner, inside the 16-pixel slot, so
        // it hits that slot and not its edge or a neighbour.
        return viewer(viewer).drop(screen, stack(item, 1), screen.getGuiLeft() + slot.x + 4, screen.getGuiTop() + slot.y + 4);
    }

    private static void click(AbstractContainerScreen<?> screen, int slotIndex) {
        Slot slot = screen.getMenu().getSlot(slotIndex);
        // Uses the same 4-pixel inset as dropOn, so the scripted click lands inside the slot.
        play("click " + (screen.getGuiLeft() + slot.x + 4) + " " + (screen.getGuiTop() + slot.y + 4));
    }

    @ParameterizedTest
    @ValueSource(strings = {"jei", "rei", "emi"})
    void viewerKeepsOffTheModuleAreasTakesDropsAndTransfersRecipes(String name) {
        ServerPlayer player = freshPlayer();
        game().runCommand("extraenvanter equip netherite");
        game().runCommand("extraenvanter upgrade crafting");
        AbstractContainerScreen<?> chest = screen("chest");
        List<String> collapsed = areas(name, chest);
        // Before any click, the viewer must exclude exactly the layout's visible areas, eight of
        // them with netherite and the crafting upgrade.
        assertEquals(layoutAreas(chest), collapsed);
        assertEquals(8, collapsed.size());
        // After the click at (70, 18) the areas must still equal the layout's but differ from the
        // first set, so the viewer has to follow layout changes rather than keep the areas it got
        // first.
        play("click 70 18");
        assertEquals(layoutAreas(chest), areas(name, chest));
        assertFalse(collapsed.equals(areas(name, chest)));
        play("click 70 18", "close");

        AbstractContainerScreen<?> inventory = screen("inventory");
        player.getInventory().add(stack("oak_planks", 16));
        game().tick();
        // In the vanilla inventory menu, slot 0 is the crafting result and slots 1 to 4 are the
        // grid. The drop carries one plank, yet slot 1 must end with 16, the whole stack the
        // player holds.
        dropOn(name, inventory, "oak_planks", 1);
        game().tick();
        assertEquals(16, player.inventoryMenu.getSlot(1).getItem().getCount());
        player.getInventory().add(stack("oak_planks", 8));
        game().tick();
        // With 8 more planks added, the chest transfer must return a report starting with "grid"
        // and leave the crafted chest in result slot 0.
        assertTrue(viewer(name).transfer(inventory, "chest").startsWith("grid"));
        assertEquals(Items.CHEST, player.inventoryMenu.getSlot(0).getItem().getItem());
        assertEquals(1, player.inventoryMenu.getSlot(1).getItem().getCount());
        assertTrue(player.inventoryMenu.getSlot(4).getItem().isEmpty());
        play("close");
    }

    @ParameterizedTest
    @ValueSource(strings = {"jei", "rei", "emi"})
    void areasDropsAndTransfersStopWhereTheModStops(String name) {
        ServerPlayer player = freshPlayer();
        // Before anything is equipped, the viewer gets no exclusion areas at all.
        assertEquals(List.of(), areas(name, screen("chest")));
        game().runCommand("extraenvanter equip iron");
        AbstractContainerScreen<?> chest = screen("chest");
        // While toggled through the controller, no exclusion area may be 60 by 60; the second
        // toggle restores the screen before it closes.
        ModuleInventoryToggleController.toggleFromContainerScreen(chest);
        assertTrue(areas(name, chest).stream().noneMatch(area -> area.endsWith("w=60, h=60]")));
        ModuleInventoryToggleController.toggleFromContainerScreen(chest);
        play("close");

        AbstractContainerScreen<?> inventory = screen("inventory");
        // This first drop comes before the player holds any planks, and its result is not checked.
        dropOn(name, inventory, "oak_planks", 1);
        player.getInventory().add(stack("oak_planks", 16));
        player.getInventory().add(stack("stick", 1));
        game().tick();
        // Slot 37 is a hotbar slot of the inventory menu. With the cursor in use after this click,
        // the drop must leave grid slot 1 empty, and the second click on slot 37 undoes the first.
        click(inventory, 37);
        dropOn(name, inventory, "oak_planks", 1);
        game().tick();
        assertTrue(player.inventoryMenu.getSlot(1).getItem().isEmpty());
        click(inventory, 37);

        player.getInventory().add(stack("diamond", 3));
        player.getInventory().add(stack("stick", 1));
        // A diamond pickaxe needs a 3x3 pattern, so with only iron equipped and no crafting
        // upgrade, the transfer must be refused as too large and must put nothing into the grid.
        assertTrue(viewer(name).transfer(inventory, "diamond_pickaxe").startsWith("recipe larger than the grid"));
        assertTrue(player.inventoryMenu.getSlot(1).getItem().isEmpty());
        // Only EMI is also checked with a transfer that fits: the crafting table, made from the
        // planks still held, must land in result slot 0.
        if (name.equals("emi")) {
            viewer(name).transfer(inventory, "crafting_table");
            assertEquals(Items.CRAFTING_TABLE, player.inventoryMenu.getSlot(0).getItem().getItem());
        }
        play("close");
    }

    private static Rect2i drawer(AbstractContainerScreen<?> screen) {
        ModuleLayoutManager.ModuleBounds drawer = ModuleLayoutManager.controlDrawerBounds(screen);
        // Applies the same shift as layoutAreas to the drawer's bounds.
        return new Rect2i(screen.getGuiLeft() + drawer.x(), screen.getGuiTop() + drawer.y(), drawer.width(), drawer.height());
    }

    @Test
    void ftbSidebarGoesBelowOrBesideTheOpenDrawer() {
        freshPlayer();
        screen("chest");
        assertEquals(new Rect2i(2, 2, 20, 20).toString(), SidebarGroupGuiButton.lastDrawnArea.toString());
        game().runCommand("extraenvanter equip iron");
        AbstractContainerScreen<?> chest = screen("chest");
        Rect2i drawer = drawer(chest);
        Rect2i below = SidebarGroupGuiButton.lastDrawnArea;
        // The button must start below the drawer's bottom edge with its left side left of the
        // drawer's right edge, so it sits under the drawer.
        assertTrue(below.getY() > drawer.getY() + drawer.getHeight() && below.getX() < drawer.getX() + drawer.getWidth());
        // The click counter is read before and after, so the test proves that a click 5 pixels
        // inside the moved button reaches the button.
        int clicks = SidebarGroupGuiButton.clicks;
        play("click " + (below.getX() + 5) + " " + (below.getY() + 5));
        assertEquals(clicks + 1, SidebarGroupGuiButton.clicks);

        // The click at (70, 18) changes the drawer, so its bounds are read again; the button must
        // then lie right of the drawer and start above its bottom edge.
        play("click 70 18", "move 600 350");
        drawer = drawer(chest);
        Rect2i beside = SidebarGroupGuiButton.lastDrawnArea;
        assertTrue(beside.getX() > drawer.getX() + drawer.getWidth() && beside.getY() < drawer.getY() + drawer.getHeight());
        // The click on the button in its second place must bring the count to two in all.
        play("click " + (beside.getX() + 5) + " " + (beside.getY() + 5), "click 70 18", "close");
        assertEquals(clicks + 2, SidebarGroupGuiButton.clicks);
    }

    @Test
    void sophisticatedStorageMenuGetsBeltAndCraftingSlotsThatItemsMoveThrough() {
        ServerPlayer player = freshPlayer();
        game().runCommand("extraenvanter equip netherite");
        game().runCommand("extraenvanter upgrade crafting");
        screen("storage");
        AbstractContainerMenu menu = player.containerMenu;
        // With netherite and the crafting upgrade, the storage menu must carry 54 belt slots and 9
        // active crafting slots; slot 27 is the belt slot used for the quick-move checks.
        assertEquals(54, menu.slots.stream().filter(slot -> slot instanceof BeltModuleSlot).count());
        assertEquals(9, menu.slots.stream().filter(slot -> slot instanceof CraftingUpgradeSlot && slot.isActive()).count());
        assertTrue(menu.getSlot(27) instanceof BeltModuleSlot);

        menu.getSlot(27).set(stack("cobblestone", 5));
        menu.getSlot(0).set(stack("cobblestone", 10));
        // Quick-moving 10 cobblestone from slot 0 must merge them into the 5 already in belt slot
        // 27, giving 15. Quick-moving back must then leave all 15 in slot 0 and slot 27 empty, so
        // items pass both ways.
        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        assertEquals(15, menu.getSlot(27).getItem().getCount());
        menu.clicked(27, 0, ClickType.QUICK_MOVE, player);
        assertEquals(15, menu.getSlot(0).getItem().getCount());
        assertTrue(menu.getSlot(27).getItem().isEmpty());
        play("close");
    }
}
