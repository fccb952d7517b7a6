/*
 * Connects the inventory screens to REI in three ways. It reports the on-screen extra module areas
 * as exclusion zones. It lets an item dragged from REI onto a player-inventory crafting slot be
 * filled from a matching stack in the player's main inventory. It registers a transfer handler
 * that fills the inventory crafting grid from crafting recipes. Menu slot coordinates are relative
 * to the container origin, so each path adds or subtracts the screen's left and top offsets, read
 * through the accessor mixin, before working with screen-space rectangles or mouse positions.
 */
package com.elbeto.extraenvanter.compat.rei;

import com.elbeto.extraenvanter.client.ModuleLayoutManager;
import com.elbeto.extraenvanter.mixin.AbstractContainerScreenAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.drag.DraggableStack;
import me.shedaniel.rei.api.client.gui.drag.DraggableStackVisitor;
import me.shedaniel.rei.api.client.gui.drag.DraggedAcceptorResult;
import me.shedaniel.rei.api.client.gui.drag.DraggingContext;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.screen.ExclusionZones;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;
import me.shedaniel.rei.api.client.registry.transfer.TransferHandler;
import me.shedaniel.rei.api.client.registry.transfer.TransferHandlerRegistry;
import me.shedaniel.rei.api.client.registry.transfer.simple.SimpleTransferHandler;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.api.common.entry.type.VanillaEntryTypes;
import me.shedaniel.rei.api.common.transfer.info.stack.SlotAccessor;
import me.shedaniel.rei.plugin.common.BuiltinPlugin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class ExpandedInventoryReiPlugin implements REIClientPlugin {
    @Override
    public void registerExclusionZones(ExclusionZones zones) {
        // The bounds from visibleExtraAreas are offset by leftPos and topPos, so they are treated
        // as relative to the container origin. Screen-space rectangles are rebuilt from scratch
        // each time REI evaluates this provider, so module changes show up without re-registering.
        zones.register(AbstractContainerScreen.class, screen -> {
            AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) screen;
            int left = accessor.extraenvanter$getLeftPos();
            int top = accessor.extraenvanter$getTopPos();
            List<Rectangle> rectangles = new ArrayList<>();
            for (ModuleLayoutManager.ModuleBounds bounds : ModuleLayoutManager.visibleExtraAreas(screen)) {
                rectangles.add(new Rectangle(left + bounds.x(), top + bounds.y(), bounds.width(), bounds.height()));
            }
            return rectangles;
        });
    }

    @Override
    public void registerScreens(ScreenRegistry registry) {
        // The visitor is typed to InventoryScreen and isHandingScreen matches only that class, so
        // other container screens get no crafting-slot drop targets from here.
        registry.registerDraggableStackVisitor(new DraggableStackVisitor<InventoryScreen>() {
            @Override
            public <R extends Screen> boolean isHandingScreen(R screen) {
                return screen instanceof InventoryScreen;
            }

            @Override
            public Stream<BoundsProvider> getDraggableAcceptingBounds(DraggingContext<InventoryScreen> context, DraggableStack stack) {
                InventoryScreen gui = context.getScreen();
                AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) gui;
                int left = accessor.extraenvanter$getLeftPos();
                int top = accessor.extraenvanter$getTopPos();
                List<BoundsProvider> bounds = new ArrayList<>();
                // Only active crafting-container slots become drop targets, each a 16 by 16 box at
                // its screen position, which is what REI highlights while dragging.
                for (Slot slot : gui.getMenu().slots) {
                    if (slot.container instanceof CraftingContainer && slot.isActive()) {
                        bounds.add(BoundsProvider.ofRectangle(new Rectangle(left + slot.x, top + slot.y, 16, 16)));
                    }
                }
                return bounds.stream();
            }

            @Override
            public DraggedAcceptorResult acceptDraggedStack(DraggingContext<InventoryScreen> context, DraggableStack stack) {
                EntryStack<?> entryStack = stack.getStack();
                // Non-item entries return PASS rather than CONSUMED, leaving them for any other
                // visitor.
                if (entryStack.getType() != VanillaEntryTypes.ITEM) {
                    return DraggedAcceptorResult.PASS;
                }
                ItemStack ingredient = (ItemStack) entryStack.getValue();
                InventoryScreen gui = context.getScreen();
                // The drop target is looked up from the current mouse position rather than from
                // the drag context, using the same active-crafting-slot filter as the accepting
                // bounds.
                Slot targetSlot = craftingSlotAtMouse(gui);
                if (targetSlot == null) {
                    return DraggedAcceptorResult.PASS;
                }
                // CONSUMED is returned only when the slot clicks were actually sent; every early
                // exit passes.
                return acceptGhostItem(gui, ingredient, targetSlot) ? DraggedAcceptorResult.CONSUMED : DraggedAcceptorResult.PASS;
            }
        });
    }

    @Override
    public void registerTransferHandlers(TransferHandlerRegistry registry) {
        registry.register(new InventoryCraftingTransferHandler());
    }

    /**
     * Returns the active crafting slot under the mouse, or null when the window is missing or no
     * such slot contains the pointer.
     */
    private static Slot craftingSlotAtMouse(InventoryScreen gui) {
        Minecraft client = Minecraft.getInstance();
        if (client.getWindow() == null) {
            return null;
        }
        // Convert raw window mouse coordinates to GUI-scaled coordinates relative to the container origin
        AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) gui;
        // Raw window pixels are scaled to GUI units, then made container-relative. For example, a
        // 1920-wide window with a GUI-scaled width of 480 maps mouse x 800 to 200, and a leftPos
        // of 112 gives 88. Math.max(1, …) keeps a zero-width window from dividing by zero.
        double mouseX = client.mouseHandler.xpos() * client.getWindow().getGuiScaledWidth() / Math.max(1, client.getWindow().getScreenWidth())
                - accessor.extraenvanter$getLeftPos();
        double mouseY = client.mouseHandler.ypos() * client.getWindow().getGuiScaledHeight() / Math.max(1, client.getWindow().getScreenHeight())
                - accessor.extraenvanter$getTopPos();
        for (Slot slot : gui.getMenu().slots) {
            // The hit test is half-open, so x from slot.x up to slot.x + 15.999 counts and slot.x
            // + 16 belongs to the next slot.
            if (slot.container instanceof CraftingContainer && slot.isActive()
                    && mouseX >= slot.x && mouseX < slot.x + 16
                    && mouseY >= slot.y && mouseY < slot.y + 16) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Places a real stack from the player's inventory into the crafting slot with three ordinary
     * left clicks, so the server sees normal menu interactions. It returns false without clicking
     * when there is no player or game mode, when the cursor already holds something, or when no
     * source or target index is found.
     */
    private static boolean acceptGhostItem(InventoryScreen gui, ItemStack ingredient, Slot targetSlot) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.gameMode == null) {
            return false;
        }
        InventoryMenu menu = gui.getMenu();
        // A non-empty cursor would make the first click swap or merge with the carried stack
        // instead of picking up the source.
        if (!menu.getCarried().isEmpty()) {
            return false;
        }
        int sourceIndex = -1;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot candidate = menu.slots.get(i);
            // Only player inventory container slots 0 to 35 are searched, which excludes armor and
            // offhand. Items are matched by Item alone, ignoring components and count, and the
            // first match in menu slot order wins.
            if (candidate.container instanceof Inventory
                    && candidate.getContainerSlot() >= 0
                    && candidate.getContainerSlot() < 36
                    && !candidate.getItem().isEmpty()
                    && candidate.getItem().getItem() == ingredient.getItem()) {
                sourceIndex = i;
                break;
            }
        }
        if (sourceIndex < 0) {
            return false;
        }
        // Clicks take the slot's index in the menu, which differs from its index inside the
        // crafting container.
        int targetIndex = menu.slots.indexOf(targetSlot);
        if (targetIndex < 0) {
            return false;
        }
        int containerId = menu.containerId;
        // The first click picks up the source stack, the second places as much as the crafting
        // slot accepts, and the third drops any remainder back into the now-empty source slot.
        client.gameMode.handleInventoryMouseClick(containerId, sourceIndex, 0, ClickType.PICKUP, client.player);
        client.gameMode.handleInventoryMouseClick(containerId, targetIndex, 0, ClickType.PICKUP, client.player);
        client.gameMode.handleInventoryMouseClick(containerId, sourceIndex, 0, ClickType.PICKUP, client.player);
        return true;
    }

    /**
     * Lets REI move crafting-recipe ingredients into the player inventory's crafting grid.
     */
    private static final class InventoryCraftingTransferHandler implements SimpleTransferHandler {
        @Override
        public TransferHandler.ApplicabilityResult checkApplicable(TransferHandler.Context context) {
            // The handler applies only to the player inventory menu with a crafting display and an
            // open container screen; anything else is reported as not applicable.
            if (context.getMenu() instanceof InventoryMenu
                    && context.getDisplay() != null
                    && BuiltinPlugin.CRAFTING.equals(context.getDisplay().getCategoryIdentifier())
                    && context.getContainerScreen() != null) {
                return TransferHandler.ApplicabilityResult.createApplicable();
            }
            return TransferHandler.ApplicabilityResult.createNotApplicable();
        }

        @Override
        public Iterable<SlotAccessor> getInputSlots(TransferHandler.Context context) {
            List<Slot> slots = new ArrayList<>();
            for (Slot slot : context.getMenu().slots) {
                if (slot.container instanceof CraftingContainer && slot.isActive()) {
                    slots.add(slot);
                }
            }
            // Sorting by index within the crafting container puts the accessors in grid index
            // order whatever order the menu lists the slots in.
            slots.sort(Comparator.comparingInt(Slot::getContainerSlot));
            List<SlotAccessor> accessors = new ArrayList<>();
            for (Slot slot : slots) {
                accessors.add(SlotAccessor.fromSlot(slot));
            }
            return accessors;
        }

        @Override
        public Iterable<SlotAccessor> getInventorySlots(TransferHandler.Context context) {
            List<SlotAccessor> accessors = new ArrayList<>();
            for (Slot slot : context.getMenu().slots) {
                // The source pool is the same main-inventory range 0 to 35 used for drag-and-drop,
                // so armor and offhand items are never pulled into a recipe.
                if (slot.container instanceof Inventory && slot.getContainerSlot() >= 0 && slot.getContainerSlot() < 36) {
                    accessors.add(SlotAccessor.fromSlot(slot));
                }
            }
            return accessors;
        }
    }
}
