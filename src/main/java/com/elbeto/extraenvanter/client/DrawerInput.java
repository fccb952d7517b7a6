/*
 * Routes mouse presses and releases on container screens to a belt-backed module layout, deciding
 * before normal slot handling whether a click belongs to the control drawer, the color editor, a
 * draggable module or crafting panel, or a Shift-click upgrade transfer. mouseClicked only starts
 * interactions, recording drag and selection state in EditModeState and ControlDrawerState, and
 * mouseReleased reads that shared state back to commit or drop the result. A committed layout
 * change follows one order: mutate the client LayoutData, call applyLayout to rebuild the screen,
 * send a packet with the change, then let LayoutHistoryState observe the layout for undo and redo.
 * Mouse coordinates are converted once into pixels relative to the container origin, and every hit
 * test compares against bounds in that local space.
 */
package com.elbeto.extraenvanter.client;

import com.elbeto.extraenvanter.belt.TieredUpgradeItem;
import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.data.LayoutStateSnapshot;
import com.elbeto.extraenvanter.data.PersonalSettingsData;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.logic.LayoutPreset;
import com.elbeto.extraenvanter.logic.LayoutValidator;
import com.elbeto.extraenvanter.logic.MergeGeometry;
import com.elbeto.extraenvanter.logic.MultiSelectionGeometry;
import com.elbeto.extraenvanter.mixin.AbstractContainerScreenAccessor;
import com.elbeto.extraenvanter.net.ApplyLayoutHistoryPacket;
import com.elbeto.extraenvanter.net.ApplyLayoutPresetPacket;
import com.elbeto.extraenvanter.net.ApplyPersonalLayoutPacket;
import com.elbeto.extraenvanter.net.SetCraftingPanelPositionPacket;
import com.elbeto.extraenvanter.net.SetCustomLayoutPacket;
import com.elbeto.extraenvanter.net.SetCustomPlacementEnabledPacket;
import com.elbeto.extraenvanter.net.SetMergeGroupPacket;
import com.elbeto.extraenvanter.net.SetModulePositionPacket;
import com.elbeto.extraenvanter.net.SetSelectedColorsPacket;
import com.elbeto.extraenvanter.screen.slot.UpgradeSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes pointer input to the drawer, modules, handles, and color editor.
 *
 * <p>UI chrome consumes clicks before normal gameplay handling.</p>
 */
public final class DrawerInput {
    /**
     * Holds only static handlers and is never instantiated.
     */
    private DrawerInput() {
    }

    /** Starts drawer/module interactions and consumes clicks handled by our UI. */
    public static void mouseClicked(final AbstractContainerScreen<?> self, final double mouseX, final double mouseY,
            final int button, final CallbackInfoReturnable<Boolean> cir) {
        // When refreshControls reports false nothing below runs and the click stays with the
        // screen's own handling.
        if (!ModuleLayoutManager.refreshControls(self)) {
            return;
        }
        final AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) self;
        // Coordinates are truncated to int and shifted by the container origin; for example a
        // press at (150.7, 90.2) with leftPos 100 and topPos 40 becomes local (50, 50), the space
        // used by every bounds check below.
        final int localX = (int) mouseX - accessor.extraenvanter$getLeftPos();
        final int localY = (int) mouseY - accessor.extraenvanter$getTopPos();
        // Shift-click upgrade transfers are tried first so they win over the drawer and module
        // handles that may sit on the same point.
        if (EditModeState.isActive() && tryQuickToggleUpgrade(self, localX, localY, button)) {
            cir.setReturnValue(true);
            return;
        }
        // Any press inside an open drawer ends here whether consumed or not, so it can never start
        // a module drag underneath; the only unconsumed case is an upgrade slot, which then
        // reaches vanilla slot handling.
        if (ControlDrawerState.isOpen() && ModuleLayoutManager.controlDrawerBounds(self).contains(localX, localY)) {
            ControlDrawerState.pulse(localX, localY);
            if (handleDrawerClick(self, localX, localY, button)) {
                cir.setReturnValue(true);
            }
            return;
        }
        // Everything past this point applies only in edit mode.
        if (!EditModeState.isActive()) {
            return;
        }
        // Other UI (such as the recipe book) can cover our panels; never drag through it.
        if (ModuleLayoutManager.isInsideForeignUi(self, localX, localY)) {
            return;
        }
        // While any drag is recorded as active, further presses are swallowed so a second drag
        // cannot begin on top of it.
        if (EditModeState.isDragging() || EditModeState.isDraggingCraftingPanel() || EditModeState.isGroupDragging()
                || EditModeState.isDraggingChannel()) {
            cir.setReturnValue(true);
            return;
        }
        // With the color editor open, palette buttons, preset swatches and slider channels are
        // tested in that order, so a press on any of them never reaches the module and crafting
        // hit tests below.
        if (EditModeState.isColorEditorOpen()) {
            final Optional<ModuleLayoutManager.ColorPaletteAction> action
                    = ModuleLayoutManager.colorPaletteActionAt(self, localX, localY);
            if (action.isPresent()) {
                switch (action.get()) {
                    case CUSTOM -> EditModeState.openCustomColorMode();
                    case PRESETS -> EditModeState.openPresetColorMode();
                    case RESET -> resetModuleColor(self);
                }
                cir.setReturnValue(true);
                return;
            }
            final Optional<Integer> preset = ModuleLayoutManager.colorPresetAt(self, localX, localY);
            if (preset.isPresent()) {
                applyPresetColor(self, ModuleLayoutManager.colorPreset(preset.get()));
                cir.setReturnValue(true);
                return;
            }
            final Optional<Integer> channel = ModuleLayoutManager.colorSliderAt(self, localX, localY);
            if (channel.isPresent()) {
                EditModeState.startChannelDrag(channel.get());
                cir.setReturnValue(true);
                return;
            }
        }
        // Module and crafting-panel interactions need the belt-backed container; other screens
        // return here without consuming the click.
        final Optional<BeltBackedContainer> beltOptional = ModuleLayoutManager.containerOf(self);
        if (beltOptional.isEmpty()) {
            return;
        }
        final BeltBackedContainer belt = beltOptional.get();
        // Checkmarks are scanned in module order and the first hit toggles that index; the
        // crafting panel's checkmark is only tested when the belt has the crafting upgrade.
        if (ControlDrawerState.isMultiSelectMode()) {
            for (int index = 0; index < belt.effectiveModuleCount(); index++) {
                if (ModuleLayoutManager.multiSelectCheckmarkBounds(self, belt, index).contains(localX, localY)) {
                    EditModeState.toggleModuleSelection(index);
                    cir.setReturnValue(true);
                    return;
                }
            }
            if (belt.hasCraftingUpgrade()
                    && ModuleLayoutManager.multiSelectCheckmarkBounds(self, belt, LayoutData.CRAFTING_PANEL_INDEX)
                    .contains(localX, localY)) {
                EditModeState.toggleModuleSelection(LayoutData.CRAFTING_PANEL_INDEX);
                cir.setReturnValue(true);
                return;
            }
        }
        // When both the crafting panel and a module handle contain the point, the crafting panel
        // wins, both for the Ctrl toggle and for the drag choice below.
        final boolean craftingHit = ModuleLayoutManager.craftingPanelBounds(self).contains(localX, localY);
        final Optional<Integer> moduleHit = ModuleLayoutManager.moduleAtEditHandle(self, localX, localY);
        if (Screen.hasControlDown() && (craftingHit || moduleHit.isPresent())) {
            EditModeState.toggleModuleSelection(craftingHit ? LayoutData.CRAFTING_PANEL_INDEX : moduleHit.orElseThrow());
            cir.setReturnValue(true);
            return;
        }
        // hitIndex is -1 when nothing was hit. A press on a member of an existing multi-selection
        // moves the whole group; if startGroupDrag declines, the press falls through to a single
        // drag of the hit item.
        final int hitIndex = craftingHit ? LayoutData.CRAFTING_PANEL_INDEX : moduleHit.orElse(-1);
        if (hitIndex >= 0 && EditModeState.hasMultiSelection()
                && EditModeState.isModuleSelected(hitIndex)
                && startGroupDrag(self, belt, localX, localY)) {
            cir.setReturnValue(true);
            return;
        }
        // The press collapses the selection to the panel, stores the grab offset inside it, and
        // seeds the candidate with the panel's current spot marked valid, so a release without
        // movement compares equal and is treated as a selection.
        if (craftingHit) {
            final ModuleLayoutManager.ModuleBounds panel = ModuleLayoutManager.craftingPanelBounds(self);
            EditModeState.selectSingleModule(LayoutData.CRAFTING_PANEL_INDEX);
            EditModeState.startCraftingDrag(localX - panel.x(), localY - panel.y());
            EditModeState.updateCraftingCandidate(panel.x(), panel.y(), true);
            cir.setReturnValue(true);
            return;
        }
        // A module press acts on the owner of its merge group, so pressing any member drags the
        // merged panel as one; without a layout the module is only selected.
        moduleHit.ifPresent(hitModuleIndex -> {
            beltOptional.ifPresent(container -> {
                // Preview/drag through the panel owner of the hit module.
                final LayoutData layout = container.layout().orElse(null);
                final int moduleIndex = layout == null ? hitModuleIndex
                        : MergeGeometry.panelOwnerOf(layout, hitModuleIndex);
                ControlDrawerState.selectModule(moduleIndex, container.effectiveModuleCount());
                EditModeState.selectSingleModule(moduleIndex);
                if (layout == null) {
                    return;
                }
                // Custom drag previews need a pixel position for every module before the first movement.
                if (ModuleLayoutManager.isCustomPlacementEnabled(container)
                        && !ensureCompleteCustomLayout(self, container, layout)) {
                    // If the missing positions cannot be filled the drag is not started, but the
                    // press is still consumed after this lambda.
                    return;
                }
                final ModuleLayoutManager.ModuleBounds panel = ModuleLayoutManager.panelBounds(self, container,
                        moduleIndex);
                // The grab offset is the pointer minus the panel's top-left; pressing at (60, 45)
                // on a panel at (50, 40) stores (10, 5), which keeps the panel's position under
                // the cursor while dragging.
                EditModeState.startDrag(moduleIndex, localX - panel.x(), localY - panel.y());
                // The candidate starts at the current placement and is marked valid, in pixels for
                // custom placement or as edge, column and row on the grid, matching what the
                // finish methods compare against to detect a click without a move.
                if (ModuleLayoutManager.isCustomPlacementEnabled(container)) {
                    EditModeState.updateCustomCandidate(panel.x(), panel.y(), true);
                } else {
                    final LayoutData.ModulePosition position = ModuleLayoutManager.resolvePosition(container, moduleIndex);
                    EditModeState.updateCandidate(position.edge(), position.column(), position.row(), true);
                }
            });
            // Any module hit is consumed here even when no drag began.
            cir.setReturnValue(true);
        });
    }

    /**
     * Shift+left/right quick-transfers an upgrade only while interactive edit mode is active.
     *
     * <p>The behavior reuses the Minecraft click path so server validation, menu synchronization, and
     * client-side menu state remain identical to manual carry transfers.</p>
     */
    private static boolean tryQuickToggleUpgrade(final AbstractContainerScreen<?> screen, final int localX,
            final int localY, final int button) {
        // Only the left or right button with Shift held, in edit mode and with an empty cursor
        // qualifies, because the transfer is a sequence of pickup clicks that starts with nothing
        // carried.
        if ((button != 0 && button != 1) || !Screen.hasShiftDown()
                || !EditModeState.isActive() || !screen.getMenu().getCarried().isEmpty()) {
            return false;
        }
        // Hit testing uses the raw slot's position and active flag, while its type and contents
        // come from the unwrapped slot; each slot covers a 16 by 16 pixel square from its origin,
        // upper edges exclusive.
        for (final Slot rawSlot : screen.getMenu().slots) {
            final Slot slot = ModuleLayoutManager.unwrapSlot(rawSlot);
            if (!rawSlot.isActive() || localX < rawSlot.x || localX >= rawSlot.x + 16
                    || localY < rawSlot.y || localY >= rawSlot.y + 16) {
                continue;
            }
            // An occupied upgrade slot sends its item to the first accepting empty player
            // inventory slot; an empty upgrade slot or a full inventory reports the click as
            // unhandled.
            if (slot instanceof UpgradeSlot) {
                if (slot.getItem().isEmpty()) {
                    return false;
                }
                final int targetIndex = firstEmptyPlayerInventorySlot(screen, slot.getItem());
                if (targetIndex < 0) {
                    return false;
                }
                performVanillaTransfer(screen, slot.index, targetIndex);
                return true;
            }
            // Upgrades in the player inventory move to the first compatible empty upgrade slot.
            if (slot.container instanceof Inventory
                    && slot.getContainerSlot() >= 0 && slot.getContainerSlot() < 36
                    && slot.getItem().getItem() instanceof TieredUpgradeItem) {
                // Both searches return a menu slot index; container slots 0 to 35 tested above are
                // the hotbar and main rows, so armor and offhand slots never act as a source.
                final int targetIndex = firstCompatibleUpgradeSlot(screen, slot.getItem());
                if (targetIndex < 0) {
                    return false;
                }
                performVanillaTransfer(screen, slot.index, targetIndex);
                return true;
            }
            // The first active slot under the pointer decides; if it matches neither case the
            // click is left for normal handling instead of testing slots beneath it.
            return false;
        }
        return false;
    }

    /** Finds the first active, empty upgrade slot that accepts the stack. */
    private static int firstCompatibleUpgradeSlot(final AbstractContainerScreen<?> screen, final ItemStack stack) {
        for (final Slot rawCandidate : screen.getMenu().slots) {
            final Slot candidate = ModuleLayoutManager.unwrapSlot(rawCandidate);
            // mayPlace lets each upgrade slot apply its own item rules, so an empty slot that
            // refuses the stack is skipped and the search moves on.
            if (candidate instanceof UpgradeSlot && candidate.isActive()
                    && candidate.getItem().isEmpty() && candidate.mayPlace(stack)) {
                return candidate.index;
            }
        }
        // -1 means no empty upgrade slot accepts the stack; the caller then reports the click as
        // unhandled.
        return -1;
    }

    /** Finds the first empty player inventory slot (hotbar or main rows) that accepts the stack. */
    private static int firstEmptyPlayerInventorySlot(final AbstractContainerScreen<?> screen, final ItemStack stack) {
        for (final Slot rawCandidate : screen.getMenu().slots) {
            final Slot candidate = ModuleLayoutManager.unwrapSlot(rawCandidate);
            if (candidate.container instanceof Inventory
                    && candidate.getContainerSlot() >= 0 && candidate.getContainerSlot() < 36
                    && candidate.getItem().isEmpty() && candidate.mayPlace(stack)) {
                // index is the position in the menu's slot list, which is what the pickup clicks
                // take, not the inventory container slot.
                return candidate.index;
            }
        }
        return -1;
    }

    /** Moves a stack with three vanilla pickup clicks: source, target, then source again for any leftover. */
    private static void performVanillaTransfer(
            final AbstractContainerScreen<?> screen,
            final int sourceIndex, final int targetIndex) {
        // The clicks go to the menu that owns the slots, which on creative screens is the player's
        // inventoryMenu rather than the screen's menu.
        final AbstractContainerMenu menu = ourSlotOwnerMenu(screen);
        // With an empty cursor, the first click lifts the whole source stack, the second drops it
        // into the empty target, and the third returns anything the target refused to the source;
        // if the target took everything, the third click lands on an empty slot with an empty
        // cursor and changes nothing.
        clickMenuSlot(menu, sourceIndex, 0, ClickType.PICKUP);
        clickMenuSlot(menu, targetIndex, 0, ClickType.PICKUP);
        clickMenuSlot(menu, sourceIndex, 0, ClickType.PICKUP);
    }

    /** Executes a normal inventory click against the player's inventory menu. */
    public static void clickInventoryMenuSlot(final int slotIndex, final int button, final ClickType type) {
        // Does nothing until a local player exists.
        final Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }
        clickMenuSlot(client.player.inventoryMenu, slotIndex, button, type);
    }

    /**
     * Executes one real inventory click against an explicitly captured menu.
     *
     * <p>The local player's active menu is swapped only for the synchronous duration of {@code gameMode}
     * handling because Minecraft validates prediction against the player's current menu and stamps outbound
     * packets with its id. The carried stack is mirrored into the captured menu, then synchronized back into
     * the restored screen menu right after the click is handled.</p>
     */
    public static void clickMenuSlot(final AbstractContainerMenu targetMenu, final int slotIndex,
            final int button, final ClickType type) {
        final Minecraft client = Minecraft.getInstance();
        // Without a game mode, a player or a target menu the click is dropped silently.
        if (client.gameMode == null || client.player == null || targetMenu == null) {
            return;
        }
        // The visible menu and its cursor stack are captured before the swap so the finally block
        // can restore both.
        final AbstractContainerMenu previousMenu = client.player.containerMenu;
        final ItemStack carried = previousMenu.getCarried();
        client.player.containerMenu = targetMenu;
        // Copying the cursor stack into the target menu makes the click see what the player is
        // actually holding.
        targetMenu.setCarried(carried);
        try {
            client.gameMode.handleInventoryMouseClick(
                    targetMenu.containerId, slotIndex, button, type, client.player);
        } finally {
            previousMenu.setCarried(targetMenu.getCarried());
            client.player.containerMenu = previousMenu;
        }
    }

    /** Creative screens target the player's {@code inventoryMenu}; other screens use their own menu. */
    private static AbstractContainerMenu ourSlotOwnerMenu(final AbstractContainerScreen<?> screen) {
        final Minecraft client = Minecraft.getInstance();
        // Without a player the screen's own menu is used even on creative screens.
        return screen instanceof CreativeModeInventoryScreen && client.player != null
                ? client.player.inventoryMenu : screen.getMenu();
    }

    /** Applies a drawer control click; returns whether the click is consumed. */
    private static boolean handleDrawerClick(final AbstractContainerScreen<?> screen, final int localX,
            final int localY, final int button) {
        // The title bar works even while the body is collapsed; it toggles the body, relays out
        // the screen, and plays the UI click sound.
        if (ModuleLayoutManager.drawerTitleBounds(screen).contains(localX, localY)) {
            ControlDrawerState.toggleMenuBody();
            ModuleLayoutManager.applyLayout(screen);
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            return true;
        }
        // While collapsed, every other press inside the drawer is swallowed without action.
        if (!ControlDrawerState.isMenuBodyExpanded()) {
            return true;
        }
        // Middle-button drag starts whenever the pointer is over the scroll viewport.
        if (button == 2) {
            final ModuleLayoutManager.ModuleBounds middleDragDrawer
                    = ModuleLayoutManager.controlDrawerBounds(screen);
            // The viewport runs from the top offset below the drawer's top to the bottom padding
            // above its lower edge, with both ends inclusive.
            final int viewportTop = middleDragDrawer.y() + ModuleLayoutManager.DRAWER_SCROLL_VIEWPORT_TOP_OFFSET;
            final int viewportBottom = middleDragDrawer.y() + middleDragDrawer.height()
                    - ModuleLayoutManager.DRAWER_SCROLL_BOTTOM_PADDING;
            // A middle press outside the viewport or with nothing to scroll is still consumed, so
            // middle clicks in the drawer never reach the screen.
            if (ControlDrawerState.maxScroll() > 0
                    && localY >= viewportTop && localY <= viewportBottom) {
                ControlDrawerState.startMiddleScrollDrag(localY);
            }
            return true;
        }
        // The width handles react only to the left button and are tested before the scrollbar and
        // the drawer contents.
        if (button == 0) {
            if (ModuleLayoutManager.drawerLeftResizeHandleBounds(screen).contains(localX, localY)) {
                ControlDrawerState.startWidthDrag(localX, true);
                return true;
            }
            if (ModuleLayoutManager.drawerRightResizeHandleBounds(screen).contains(localX, localY)) {
                ControlDrawerState.startWidthDrag(localX, false);
                return true;
            }
        }
        // The right scrollbar begins dragging on click, then keeps moving until the button is released.
        final ModuleLayoutManager.ModuleBounds drawer = ModuleLayoutManager.controlDrawerBounds(screen);
        // The track sits at the drawer's right edge, inset by the track gap and TRACK_WIDTH wide;
        // its horizontal range is half-open and its vertical range inclusive.
        final int trackX = drawer.x() + drawer.width() - ModuleLayoutManager.DRAWER_SCROLLBAR_TRACK_GAP
                - ModuleLayoutManager.DRAWER_SCROLLBAR_TRACK_WIDTH;
        final int trackY = drawer.y() + ModuleLayoutManager.DRAWER_SCROLL_VIEWPORT_TOP_OFFSET;
        final int trackHeight = drawer.height() - ModuleLayoutManager.DRAWER_SCROLL_VIEWPORT_TOP_OFFSET
                - ModuleLayoutManager.DRAWER_SCROLL_BOTTOM_PADDING;
        if (ControlDrawerState.maxScroll() > 0 && localX >= trackX
                && localX < drawer.x() + drawer.width() - ModuleLayoutManager.DRAWER_SCROLLBAR_TRACK_GAP
                && localY >= trackY && localY <= trackY + trackHeight) {
            // The height check guards the division below; a zero-height track consumes the press
            // without scrolling.
            if (trackHeight > 0) {
                // The content jumps to the proportional point before dragging begins; with a track
                // starting at y 20 and 100 high and a maxScroll of 300, a press at y 45 gives
                // ratio 0.25 and scroll offset 75.
                final float ratio = (localY - trackY) / (float) trackHeight;
                final int targetScroll = Math.round(ratio * ControlDrawerState.maxScroll());
                ControlDrawerState.setScrollOffset(targetScroll);
                ControlDrawerState.startScrollbarDrag(localY);
                ModuleLayoutManager.applyLayout(screen);
            }
            return true;
        }
        // Module navigation and layout controls need the belt container; without it the press is
        // still consumed.
        final Optional<BeltBackedContainer> containerOptional = ModuleLayoutManager.containerOf(screen);
        if (containerOptional.isEmpty()) {
            return true;
        }
        final BeltBackedContainer container = containerOptional.get();
        // The module count is passed so the drawer state can keep the focused index within the
        // current modules.
        if (ModuleLayoutManager.previousModuleButtonBounds(screen).contains(localX, localY)) {
            ControlDrawerState.selectPreviousModule(container.effectiveModuleCount());
            return true;
        }
        if (ModuleLayoutManager.nextModuleButtonBounds(screen).contains(localX, localY)) {
            ControlDrawerState.selectNextModule(container.effectiveModuleCount());
            return true;
        }
        return handleLayoutDrawerClick(screen, container, localX, localY);
    }

    /** Maps visible drawer sections to edit, merge, color, preset, and saved-slot actions. */
    private static boolean handleLayoutDrawerClick(final AbstractContainerScreen<?> screen,
            final BeltBackedContainer container, final int localX, final int localY) {
        final ModuleLayoutManager.ModuleBounds drawer = ModuleLayoutManager.controlDrawerBounds(screen);
        final int viewportTop = drawer.y() + ModuleLayoutManager.DRAWER_SCROLL_VIEWPORT_TOP_OFFSET;
        final int viewportBottom = drawer.y() + drawer.height() - ModuleLayoutManager.DRAWER_SCROLL_BOTTOM_PADDING;
        // Only points inside the vertical viewport are matched to controls; presses in the header
        // or bottom padding are consumed with no action.
        if (localY < viewportTop || localY > viewportBottom) {
            return true;
        }
        // Clicks on upgrade slots fall through to ordinary vanilla slot handling.
        if (isUpgradeSlotClick(screen, localX, localY)) {
            return false;
        }
        // The edit and crafting toggles call applyLayout at once, while the module inventory
        // toggle leaves any refresh to its controller.
        if (ModuleLayoutManager.drawerEditToggleBounds(screen).contains(localX, localY)) {
            EditModeState.toggle();
            ModuleLayoutManager.applyLayout(screen);
            return true;
        }
        if (ModuleLayoutManager.drawerModuleInventoryToggleBounds(screen).contains(localX, localY)) {
            ModuleInventoryToggleController.toggle(container);
            return true;
        }
        // The crafting panel's disabled flag is simply flipped; no packet or history entry follows
        // here.
        if (ModuleLayoutManager.drawerCraftingToggleBounds(screen).contains(localX, localY)) {
            EditModeState.setModuleDisabled(LayoutData.CRAFTING_PANEL_INDEX,
                    !EditModeState.isModuleDisabled(LayoutData.CRAFTING_PANEL_INDEX));
            ModuleLayoutManager.applyLayout(screen);
            return true;
        }
        if (ModuleLayoutManager.drawerDisableToggleBounds(screen).contains(localX, localY)) {
            // Multi-select mode targets the selection, otherwise the focused module; merged groups are
            // expanded to all of their members.
            final int primaryModule = ControlDrawerState.selectedModule(container.effectiveModuleCount());
            // Targets start as the multi-selection when multi-select mode has one, otherwise as
            // the single focused module.
            List<Integer> targets = new ArrayList<>();
            if (ControlDrawerState.isMultiSelectMode() && !EditModeState.selectedModuleIndices().isEmpty()) {
                targets.addAll(EditModeState.editTargetIndices());
            } else {
                targets.add(primaryModule);
            }
            // withGroupMembers receives null when the container has no layout.
            targets = new ArrayList<>(MergeGeometry.withGroupMembers(
                    container.layout().orElse(null), targets));
            // Use the first target as a stable mixed-selection toggle predicate, then apply that same
            // desired state to every member rather than recomputing from already-changed modules.
            final boolean currentlyDisabled = EditModeState.isModuleDisabled(targets.get(0));
            // Example: with modules 2 and 5 targeted, 2 disabled and 5 enabled, the first target
            // gives currentlyDisabled true, so both end up enabled.
            for (final int index : targets) {
                // Only the crafting panel index and indices inside the current module count
                // receive a flag; any other target is skipped.
                if (index == LayoutData.CRAFTING_PANEL_INDEX || (index >= 0 && index < container.effectiveModuleCount())) {
                    EditModeState.setModuleDisabled(index, !currentlyDisabled);
                }
            }
            ModuleLayoutManager.applyLayout(screen);
            return true;
        }
        if (ModuleLayoutManager.drawerMultiSelectToggleBounds(screen).contains(localX, localY)) {
            ControlDrawerState.toggleMultiSelectMode();
            return true;
        }
        // Merge and split act on the current edit targets; both handlers decide on their own
        // whether anything changes.
        if (ModuleLayoutManager.drawerMergeToggleBounds(screen).contains(localX, localY)) {
            applyMerge(screen, container);
            return true;
        }
        if (ModuleLayoutManager.drawerSplitToggleBounds(screen).contains(localX, localY)) {
            applySplit(screen, container);
            return true;
        }
        // Undo and redo share one handler and differ only in the direction flag.
        if (ModuleLayoutManager.historyUndoBounds(screen).contains(localX, localY)) {
            applyLayoutHistory(screen, container, true);
            return true;
        }
        if (ModuleLayoutManager.historyRedoBounds(screen).contains(localX, localY)) {
            applyLayoutHistory(screen, container, false);
            return true;
        }
        // The drawer repeats the color palette, preset and slider checks made by mouseClicked for
        // the edit-mode color editor, so these controls work from inside the drawer as well.
        final Optional<ModuleLayoutManager.ColorPaletteAction> colorAction
                = ModuleLayoutManager.colorPaletteActionAt(screen, localX, localY);
        if (colorAction.isPresent()) {
            switch (colorAction.get()) {
                case CUSTOM -> EditModeState.openCustomColorMode();
                case PRESETS -> EditModeState.openPresetColorMode();
                case RESET -> resetModuleColor(screen);
            }
            return true;
        }
        final Optional<Integer> colorPreset = ModuleLayoutManager.colorPresetAt(screen, localX, localY);
        if (colorPreset.isPresent()) {
            applyPresetColor(screen, ModuleLayoutManager.colorPreset(colorPreset.get()));
            return true;
        }
        final Optional<Integer> slider = ModuleLayoutManager.colorSliderAt(screen, localX, localY);
        if (slider.isPresent()) {
            EditModeState.startChannelDrag(slider.get());
            return true;
        }
        // Theme buttons are tested in enum order and the first hit sets the theme.
        for (final PersonalSettingsData.Theme theme : PersonalSettingsData.Theme.values()) {
            if (ModuleLayoutManager.themeButtonBounds(screen, theme).contains(localX, localY)) {
                ClientPersonalSettings.setTheme(theme);
                return true;
            }
        }
        if (ModuleLayoutManager.menuColorToggleBounds(screen).contains(localX, localY)) {
            ControlDrawerState.toggleMenuColor();
            ModuleLayoutManager.applyLayout(screen);
            return true;
        }
        final Optional<ModuleLayoutManager.MenuColorAction> menuColorAction
                = ModuleLayoutManager.menuColorActionAt(screen, localX, localY);
        if (menuColorAction.isPresent()) {
            // Only CUSTOM and PRESETS change the menu color mode; any other action is consumed and
            // still relays out the screen.
            switch (menuColorAction.get()) {
                case CUSTOM -> ControlDrawerState.openCustomMenuColorMode();
                case PRESETS -> ControlDrawerState.openPresetMenuColorMode();
                default -> {
                }
            }
            ModuleLayoutManager.applyLayout(screen);
            return true;
        }
        final Optional<Integer> menuColorPreset = ModuleLayoutManager.menuColorPresetAt(screen, localX, localY);
        if (menuColorPreset.isPresent()) {
            // A menu color preset is stored at once through the personal settings.
            ClientPersonalSettings.setMenuColor(
                    ModuleLayoutManager.menuColorPreset(menuColorPreset.get()));
            return true;
        }
        final Optional<Integer> menuColorSlider = ModuleLayoutManager.menuColorSliderAt(screen, localX, localY);
        if (menuColorSlider.isPresent()) {
            // Slider changes to the menu color are persisted only when the slider is released, in
            // mouseReleased.
            ControlDrawerState.startMenuColorChannelDrag(menuColorSlider.get());
            return true;
        }
        final Optional<LayoutPreset> preset = ModuleLayoutManager.layoutPresetAt(screen, localX, localY);
        if (preset.isPresent()) {
            // A preset click on a container without a layout is consumed with no effect.
            container.layout().ifPresent(layout -> {
                if (preset.get() == LayoutPreset.CUSTOM) {
                    // CUSTOM toggles: when enabled it turns custom placement off, otherwise it imports the
                    // current on-screen layout as pixel positions.
                    if (layout.isCustomPlacementEnabled()) {
                        layout.setCustomPlacementEnabled(false);
                        ModuleLayoutManager.applyLayout(screen);
                        // The local layout changes first, then the server is told and history
                        // records the result, the same order used for every layout commit below.
                        SetCustomPlacementEnabledPacket.send(false);
                        LayoutHistoryState.observe(layout, container.effectiveModuleCount());
                    } else {
                        // The current on-screen pixel positions are taken as the custom layout;
                        // placement switches only if the validator accepts the whole replacement,
                        // and edit mode is activated so the positions can be dragged right away.
                        final Optional<Map<Integer, LayoutData.PixelPosition>> snapshot
                                = ModuleLayoutManager.customLayoutSnapshot(screen, container);
                        if (snapshot.isPresent() && LayoutValidator.replaceCustomPositions(
                                layout, container.effectiveModuleCount(), snapshot.get())) {
                            EditModeState.activate();
                            ModuleLayoutManager.applyLayout(screen);
                            SetCustomLayoutPacket.send(snapshot.get());
                            LayoutHistoryState.observe(layout, container.effectiveModuleCount());
                        }
                    }
                } else if (preset.get().apply(layout, container.effectiveModuleCount())) {
                    // A named preset reports through apply whether it was applied; when it was
                    // not, nothing is relaid out, sent or recorded.
                    ModuleLayoutManager.applyLayout(screen);
                    ApplyLayoutPresetPacket.send(preset.get());
                    LayoutHistoryState.observe(layout, container.effectiveModuleCount());
                }
            });
            return true;
        }
        // Three saved layout slots exist, indices 0 to 2; a slot click only selects it for later
        // save or load.
        for (int slot = 0; slot < 3; slot++) {
            if (ModuleLayoutManager.savedCustomLayoutSlotBounds(screen, slot).contains(localX, localY)) {
                ControlDrawerState.selectCustomLayoutSlot(slot);
                return true;
            }
        }
        if (ModuleLayoutManager.saveCustomLayoutBounds(screen).contains(localX, localY)) {
            container.layout().ifPresent(layout -> {
                final int moduleCount = container.effectiveModuleCount();
                // Only save when custom placement is on and every module has a position.
                if (layout.isCustomPlacementEnabled()
                        && layout.customPositionSnapshot(moduleCount).size() == moduleCount) {
                    // Saving uses the slot selected in the drawer and passes the current module
                    // count along with the layout.
                    final int slot = ControlDrawerState.selectedCustomLayoutSlot();
                    ClientPersonalSettings.saveLayout(slot, moduleCount, layout);
                }
            });
            return true;
        }
        if (ModuleLayoutManager.loadCustomLayoutBounds(screen).contains(localX, localY)) {
            container.layout().ifPresent(layout -> {
                final int moduleCount = container.effectiveModuleCount();
                final int slot = ControlDrawerState.selectedCustomLayoutSlot();
                // Loading is keyed by the selected slot and the current module count; an empty
                // result leaves the layout untouched.
                ClientPersonalSettings.loadLayout(slot, moduleCount)
                        .ifPresent(saved -> applyPersonalLayout(screen, container, layout, saved));
            });
            return true;
        }
        return true;
    }

    /** Validates saved merge groups, positions, and crafting panel together before applying and syncing them. */
    private static void applyPersonalLayout(final AbstractContainerScreen<?> screen,
            final BeltBackedContainer container, final LayoutData layout, final PersonalSettingsData.SavedLayout saved) {
        final int moduleCount = container.effectiveModuleCount();
        // The candidate is built by loading the saved form of the live layout, and every check
        // below mutates the candidate first.
        final LayoutData candidate = LayoutData.load(layout.save());
        // Merge groups must be valid for the module count and accepted by the candidate; either
        // failure aborts the load.
        if (!LayoutValidator.isValidMergeGroups(saved.mergeGroups(), moduleCount)
                || !candidate.replaceMergeGroups(saved.mergeGroups())) {
            return;
        }
        // Positions are checked after the candidate holds the loaded merge groups, so they are
        // validated against the groups being loaded.
        if (!LayoutValidator.replaceCustomPositions(candidate, moduleCount, saved.modulePositions())) {
            return;
        }
        // A missing crafting position resets it; a stored one must pass validation.
        final LayoutData.PixelPosition crafting = saved.craftingPanelPosition();
        if (crafting == null) {
            candidate.resetCraftingPanelPosition();
        } else if (!LayoutValidator.setCraftingPanelPosition(candidate, moduleCount, crafting.x(), crafting.y())) {
            return;
        }
        // Commit to the live layout only after the copy accepted everything.
        layout.replaceMergeGroups(saved.mergeGroups());
        // Positions come from the candidate's snapshot, which holds what the validator accepted,
        // rather than from the raw saved map.
        layout.replaceCustomPositions(candidate.customPositionSnapshot(moduleCount));
        // A successful load always turns custom placement and edit mode on.
        layout.setCustomPlacementEnabled(true);
        if (crafting == null) {
            layout.resetCraftingPanelPosition();
        } else {
            layout.setCraftingPanelPosition(crafting);
        }
        EditModeState.activate();
        ModuleLayoutManager.applyLayout(screen);
        // One packet carries the module positions, the crafting position and the merge groups
        // together.
        ApplyPersonalLayoutPacket.send(saved.modulePositions(), crafting, saved.mergeGroups());
        LayoutHistoryState.observe(layout, moduleCount);
    }

    /** Fills missing custom positions from the current on-screen layout; returns whether the layout is complete. */
    private static boolean ensureCompleteCustomLayout(final AbstractContainerScreen<?> screen,
            final BeltBackedContainer container, final LayoutData layout) {
        // The layout counts as complete when every index from 0 below effectiveModuleCount has a
        // custom position; the scan stops at the first gap.
        boolean complete = true;
        for (int moduleIndex = 0; moduleIndex < container.effectiveModuleCount(); moduleIndex++) {
            if (layout.customPositionFor(moduleIndex).isEmpty()) {
                complete = false;
                break;
            }
        }
        if (complete) {
            return true;
        }
        // A gap causes all custom positions to be replaced by the on-screen snapshot, not just the
        // missing ones.
        final Optional<Map<Integer, LayoutData.PixelPosition>> snapshot
                = ModuleLayoutManager.customLayoutSnapshot(screen, container);
        if (snapshot.isEmpty() || !LayoutValidator.replaceCustomPositions(
                layout, container.effectiveModuleCount(), snapshot.get())) {
            return false;
        }
        // This fill relays out and sends the positions but does not call
        // LayoutHistoryState.observe.
        ModuleLayoutManager.applyLayout(screen);
        SetCustomLayoutPacket.send(snapshot.get());
        return true;
    }

    /** Whether the point lies on an active upgrade slot. */
    private static boolean isUpgradeSlotClick(final AbstractContainerScreen<?> screen,
            final int localX, final int localY) {
        // Uses the same test as tryQuickToggleUpgrade: raw slot position and active flag,
        // unwrapped slot type, 16 by 16 pixel area.
        for (final Slot slot : screen.getMenu().slots) {
            if (ModuleLayoutManager.unwrapSlot(slot) instanceof UpgradeSlot && slot.isActive()
                    && localX >= slot.x && localX < slot.x + 16
                    && localY >= slot.y && localY < slot.y + 16) {
                return true;
            }
        }
        return false;
    }

    /** Finishes whichever drag is active when the mouse button is released. */
    public static void mouseReleased(final AbstractContainerScreen<?> self, final double mouseX, final double mouseY,
            final int button, final CallbackInfoReturnable<Boolean> cir) {
        // Drawer drags and the color channel drag are finished before the refreshControls and
        // edit-mode checks, so they end on release even when those checks would fail.
        if (ControlDrawerState.isDraggingScrollbar()) {
            ControlDrawerState.stopScrollbarDrag();
            cir.setReturnValue(true);
            return;
        }
        if (ControlDrawerState.isDraggingMiddleScroll()) {
            ControlDrawerState.stopMiddleScrollDrag();
            cir.setReturnValue(true);
            return;
        }
        if (ControlDrawerState.isDraggingWidth()) {
            ControlDrawerState.stopWidthDrag();
            cir.setReturnValue(true);
            return;
        }
        // The menu color is written to personal settings once, when its slider is released.
        if (ControlDrawerState.isDraggingMenuColorChannel()) {
            ControlDrawerState.stopMenuColorChannelDrag();
            ClientPersonalSettings.persistMenuColor();
            cir.setReturnValue(true);
            return;
        }
        if (EditModeState.isDraggingChannel()) {
            finishChannelDrag(self, cir);
            return;
        }
        // The layout drags below are only finished while controls refresh and edit mode is on;
        // otherwise their state is left as it is.
        if (!ModuleLayoutManager.refreshControls(self) || !EditModeState.isActive()) {
            return;
        }
        // Group, crafting and module drags are checked in that order, and at most one of them is
        // finished per release.
        if (EditModeState.isGroupDragging()) {
            finishGroupDrag(self, cir);
            return;
        }
        if (EditModeState.isDraggingCraftingPanel()) {
            finishCraftingPanelDrag(self, cir);
            return;
        }
        if (!EditModeState.isDragging()) {
            return;
        }
        finishModuleDrag(self, mouseX, mouseY, cir);
    }

    /** Starts a rigid drag of the whole multi-selection; needs at least two placed members. */
    private static boolean startGroupDrag(final AbstractContainerScreen<?> screen,
            final BeltBackedContainer container, final int localX, final int localY) {
        final LayoutData layout = container.layout().orElse(null);
        if (layout == null || !ensureCompleteCustomLayout(screen, container, layout)) {
            return false;
        }
        // Custom placement is switched on and the screen relaid out before bounds are read, so the
        // positions captured below are pixel placements.
        layout.setCustomPlacementEnabled(true);
        ModuleLayoutManager.applyLayout(screen);
        final Map<Integer, MultiSelectionGeometry.Point> absolute = new LinkedHashMap<>();
        // Members are read in selection order; the crafting panel without its upgrade and indices
        // outside the module count are dropped.
        for (final int index : EditModeState.selectedModuleIndices()) {
            final ModuleLayoutManager.ModuleBounds bounds;
            if (index == LayoutData.CRAFTING_PANEL_INDEX) {
                if (!container.hasCraftingUpgrade()) continue;
                bounds = ModuleLayoutManager.craftingPanelBounds(screen);
            } else {
                if (index < 0 || index >= container.effectiveModuleCount()) continue;
                bounds = ModuleLayoutManager.panelBounds(screen, container, index);
            }
            absolute.put(index, new MultiSelectionGeometry.Point(bounds.x(), bounds.y()));
        }
        // captureRelativePixels turns the absolute top-left corners into an origin plus per-member
        // offsets; a null result or fewer than two members means no group drag.
        final MultiSelectionGeometry.RelativePixelGroup group
                = MultiSelectionGeometry.captureRelativePixels(absolute);
        if (group == null || group.offsets().size() < 2) {
            return false;
        }
        final Map<Integer, int[]> offsets = new LinkedHashMap<>();
        group.offsets().forEach((index, point) -> offsets.put(index, new int[]{point.x(), point.y()}));
        // The grab offset is measured from the group origin, so origin (40, 30) and a press at
        // (55, 42) give (15, 12); the offsets are passed on as x, y int pairs.
        EditModeState.startGroupDrag(localX - group.originX(), localY - group.originY(), offsets);
        // The server is told that custom placement is on only once the group drag has been
        // started.
        SetCustomPlacementEnabledPacket.send(true);
        return true;
    }

    /** Commits all member positions together after a multi-drag is released. */
    private static void finishGroupDrag(final AbstractContainerScreen<?> self,
            final CallbackInfoReturnable<Boolean> cir) {
        // Candidates and validity are copied before cancelGroupDrag ends the drag, and the release
        // is consumed whether or not anything is committed.
        final Map<Integer, int[]> candidates = new LinkedHashMap<>(EditModeState.groupDragCandidatePositions());
        final boolean valid = EditModeState.groupDragValid();
        EditModeState.cancelGroupDrag();
        cir.setReturnValue(true);
        if (!valid) {
            return;
        }
        ModuleLayoutManager.containerOf(self).ifPresent(container -> container.layout().ifPresent(layout -> {
            final int moduleCount = container.effectiveModuleCount();
            // Existing custom and crafting positions are kept and only group members are
            // overwritten; the crafting index updates the crafting panel position instead of a
            // module entry.
            final Map<Integer, LayoutData.PixelPosition> custom
                    = new LinkedHashMap<>(layout.customPositionSnapshot(moduleCount));
            LayoutData.PixelPosition crafting = layout.craftingPanelPosition().orElse(null);
            for (final Map.Entry<Integer, int[]> entry : candidates.entrySet()) {
                final int[] position = entry.getValue();
                if (entry.getKey() == LayoutData.CRAFTING_PANEL_INDEX) {
                    crafting = new LayoutData.PixelPosition(position[0], position[1]);
                } else {
                    custom.put(entry.getKey(), new LayoutData.PixelPosition(position[0], position[1]));
                }
            }
            // The full state, with custom placement on and the current merge groups, is validated
            // and applied as one snapshot, and that same snapshot goes out through the history
            // packet.
            final LayoutStateSnapshot snapshot = new LayoutStateSnapshot(
                    LayoutValidator.resolvePositions(layout, moduleCount), custom, true,
                    crafting, layout.mergeGroups());
            if (LayoutValidator.applyLayoutState(layout, moduleCount, snapshot)) {
                ModuleLayoutManager.applyLayout(self);
                ApplyLayoutHistoryPacket.send(snapshot);
                LayoutHistoryState.observe(layout, moduleCount);
            }
        }));
    }

    /** Merges the selected modules, together with the groups they belong to, into one group. */
    private static void applyMerge(final AbstractContainerScreen<?> screen,
            final BeltBackedContainer container) {
        container.layout().ifPresent(layout -> {
            // Panel bounds are taken once up front and then looked up per index.
            final Map<Integer, ModuleLayoutManager.ModuleBounds> panels
                    = ModuleLayoutManager.panelSnapshot(screen, container);
            final Set<Integer> expanded = new LinkedHashSet<>();
            final Map<Integer, LayoutData.PixelPosition> positions = new HashMap<>();
            // A selected member of an existing group brings in every cell of that group.
            for (final int selected : EditModeState.editTargetIndices()) {
                // The crafting panel is never part of a merge.
                if (selected == LayoutData.CRAFTING_PANEL_INDEX) {
                    continue;
                }
                final Optional<LayoutData.MergeGroup> group = layout.mergeGroupOf(selected);
                if (group.isPresent()) {
                    // Cell positions are rebuilt from the leader's panel plus grid steps; a leader
                    // at (100, 50) with a cell at column 1, row 2 gives (100 + MODULE_GRID_PX, 50
                    // + 2 * MODULE_GRID_PX).
                    final ModuleLayoutManager.ModuleBounds leaderPanel = panels.get(group.get().leader());
                    // A group whose leader has no panel in the snapshot is skipped entirely.
                    if (leaderPanel == null) {
                        continue;
                    }
                    for (final LayoutData.MergeCell cell : group.get().cells()) {
                        expanded.add(cell.moduleIndex());
                        positions.put(cell.moduleIndex(), new LayoutData.PixelPosition(
                                leaderPanel.x() + cell.column() * ModuleLayoutManager.MODULE_GRID_PX,
                                leaderPanel.y() + cell.row() * ModuleLayoutManager.MODULE_GRID_PX));
                    }
                    continue;
                }
                final ModuleLayoutManager.ModuleBounds panel = panels.get(selected);
                if (panel == null) {
                    continue;
                }
                expanded.add(selected);
                positions.put(selected, new LayoutData.PixelPosition(panel.x(), panel.y()));
            }
            // deriveGroup builds the combined group from the collected indices and pixel
            // positions; an empty result, or remergeModules refusing it, leaves layout and
            // selection unchanged.
            MergeGeometry.deriveGroup(expanded, positions).ifPresent(group -> {
                if (layout.remergeModules(group.cells(), container.effectiveModuleCount())) {
                    ModuleLayoutManager.applyLayout(screen);
                    SetMergeGroupPacket.sendMerge(group.cells());
                    LayoutHistoryState.observe(layout, container.effectiveModuleCount());
                    // The selection is cleared only after a successful merge.
                    EditModeState.clearSelection();
                }
            });
        });
    }

    /** Splits every merge group that contains a selected module. */
    private static void applySplit(final AbstractContainerScreen<?> screen,
            final BeltBackedContainer container) {
        container.layout().ifPresent(layout -> {
            boolean changed = false;
            // Each successful split sends its own packet; relayout, history and clearing the
            // selection happen once after the loop, and only if something changed.
            for (final int selected : EditModeState.editTargetIndices()) {
                if (layout.isMerged(selected) && layout.splitMergeGroup(selected)) {
                    SetMergeGroupPacket.sendSplit(selected);
                    changed = true;
                }
            }
            if (changed) {
                ModuleLayoutManager.applyLayout(screen);
                LayoutHistoryState.observe(layout, container.effectiveModuleCount());
                EditModeState.clearSelection();
            }
        });
    }

    /** Applies an undo or redo step locally and sends the resulting state to the server. */
    private static void applyLayoutHistory(final AbstractContainerScreen<?> screen,
            final BeltBackedContainer container, final boolean undo) {
        container.layout().ifPresent(layout -> {
            // LayoutHistoryState is handed the live layout and returns the snapshot for the step;
            // an empty result does nothing, and no observe call follows a history step.
            final Optional<LayoutStateSnapshot> snapshot = undo
                    ? LayoutHistoryState.undo(layout, container.effectiveModuleCount())
                    : LayoutHistoryState.redo(layout, container.effectiveModuleCount());
            snapshot.ifPresent(state -> {
                ModuleLayoutManager.applyLayout(screen);
                ApplyLayoutHistoryPacket.send(state);
            });
        });
    }

    /** Commits a module drag on custom layouts, delegating to the grid variant when custom placement is off. */
    private static void finishModuleDrag(final AbstractContainerScreen<?> self, final double mouseX,
            final double mouseY, final CallbackInfoReturnable<Boolean> cir) {
        // The dragged index is read before the drag is cancelled; the grid path reads its own
        // candidate cell.
        final int moduleIndex = EditModeState.draggingModuleIndex();
        final Optional<BeltBackedContainer> container = ModuleLayoutManager.containerOf(self);
        if (container.isPresent() && !ModuleLayoutManager.isCustomPlacementEnabled(container.get())) {
            finishGridModuleDrag(self, container.get(), moduleIndex, cir);
            return;
        }
        // A custom release is valid only if the validator accepts the pixel spot and a preview
        // rectangle exists there; a missing container or layout counts as invalid.
        final int x = EditModeState.candidateX();
        final int y = EditModeState.candidateY();
        final boolean valid = container.map(belt -> belt.layout().map(layout ->
                LayoutValidator.isValidCustomPlacement(layout, moduleIndex, belt.effectiveModuleCount(), x, y)
                        && ModuleLayoutManager.customModulePreviewBounds(self, belt, moduleIndex, x, y)
                        .isPresent()).orElse(false)).orElse(false);
        // Releasing on the current position only selects the module for color editing.
        final boolean selectionOnly = valid && container.flatMap(belt -> belt.layout()
                .flatMap(layout -> layout.customPositionFor(moduleIndex)))
                .map(position -> position.x() == x && position.y() == y)
                .orElse(false);
        // The candidate has already been read, so the drag can end here; the release is consumed
        // in every case.
        EditModeState.cancelDrag();
        cir.setReturnValue(true);
        if (!valid) return;
        if (selectionOnly) {
            EditModeState.selectColorEditor(moduleIndex);
            return;
        }
        container.ifPresent(belt -> belt.layout().ifPresent(layout -> {
            // On success the whole custom position snapshot is sent, not just the dragged module's
            // entry.
            if (!LayoutValidator.moveOrSwapCustom(
                    layout, moduleIndex, belt.effectiveModuleCount(), x, y)) {
                return;
            }
            ModuleLayoutManager.applyLayout(self);
            SetCustomLayoutPacket.send(layout.customPositionSnapshot(belt.effectiveModuleCount()));
            LayoutHistoryState.observe(layout, belt.effectiveModuleCount());
        }));
    }

    /** Commits a module drag on the edge grid layout. */
    private static void finishGridModuleDrag(final AbstractContainerScreen<?> screen,
            final BeltBackedContainer container, final int moduleIndex,
            final CallbackInfoReturnable<Boolean> cir) {
        // Grid candidates are an edge, a column and a row, and a null edge makes the release
        // invalid.
        final LayoutData.Edge edge = EditModeState.candidateEdge();
        final int column = EditModeState.candidateColumn();
        final int row = EditModeState.candidateRow();
        final boolean valid = EditModeState.candidateValid() && edge != null
                && ModuleLayoutManager.previewBounds(screen, container, moduleIndex, edge, column, row)
                .isPresent();
        // The drag ends first, so the current position is the saved cell, not the live candidate.
        EditModeState.cancelDrag();
        final LayoutData.ModulePosition current = ModuleLayoutManager.resolvePosition(container, moduleIndex);
        // For example, a module saved at column 2, row 0 of an edge and released on that same cell
        // counts as a click and opens its color editor instead of moving.
        final boolean selectionOnly = valid && current.edge() == edge
                && current.column() == column && current.row() == row;
        cir.setReturnValue(true);
        if (!valid) return;
        if (selectionOnly) {
            EditModeState.selectColorEditor(moduleIndex);
            return;
        }
        container.layout().ifPresent(layout -> {
            if (LayoutValidator.moveOrSwap(
                    layout, moduleIndex, container.effectiveModuleCount(), edge, column, row)) {
                ModuleLayoutManager.applyLayout(screen);
                // Grid moves send only the dragged module's target cell to the server.
                SetModulePositionPacket.send(moduleIndex, edge, column, row);
                LayoutHistoryState.observe(layout, container.effectiveModuleCount());
            }
        });
    }

    /** Commits the crafting panel drag if its final position is valid. */
    private static void finishCraftingPanelDrag(final AbstractContainerScreen<?> self,
            final CallbackInfoReturnable<Boolean> cir) {
        final int x = EditModeState.craftingCandidateX();
        final int y = EditModeState.craftingCandidateY();
        // The current bounds are read before the drag is cancelled so a press and release in place
        // can be told apart from a move.
        final ModuleLayoutManager.ModuleBounds current = ModuleLayoutManager.craftingPanelBounds(self);
        final boolean valid = EditModeState.craftingCandidateValid()
                && ModuleLayoutManager.craftingPanelPreviewBounds(self, x, y).isPresent();
        // Releasing where the panel already is only opens the crafting panel's color editor.
        final boolean selectionOnly = valid && current.x() == x && current.y() == y;
        EditModeState.cancelCraftingDrag();
        cir.setReturnValue(true);
        if (!valid) return;
        if (selectionOnly) {
            EditModeState.selectCraftingColorEditor();
            return;
        }
        ModuleLayoutManager.containerOf(self).ifPresent(container -> container.layout().ifPresent(layout -> {
            if (LayoutValidator.setCraftingPanelPosition(
                    layout, container.effectiveModuleCount(), x, y)) {
                ModuleLayoutManager.applyLayout(self);
                SetCraftingPanelPositionPacket.send(x, y);
                LayoutHistoryState.observe(layout, container.effectiveModuleCount());
            }
        }));
    }

    /** Sends the primary target's color for the whole selection once the slider is released. */
    private static void finishChannelDrag(final AbstractContainerScreen<?> self,
            final CallbackInfoReturnable<Boolean> cir) {
        // Targets are captured before the channel drag stops, and the release is always consumed.
        final Set<Integer> targets = EditModeState.editTargetIndices();
        EditModeState.stopChannelDrag();
        cir.setReturnValue(true);
        ModuleLayoutManager.containerOf(self).ifPresent(container -> container.layout().ifPresent(layout -> {
            if (!targets.isEmpty()) {
                // The first target in the set's iteration order supplies the color, with the
                // crafting panel reading its own color field; an empty target set sends nothing.
                final int primary = targets.iterator().next();
                final int argb = primary == LayoutData.CRAFTING_PANEL_INDEX
                        ? layout.craftingPanelColor() : layout.colorFor(primary);
                SetSelectedColorsPacket.send(targets, argb);
            }
        }));
    }

    /** Applies one preset to the complete selection immediately and persists it through one packet. */
    private static void applyPresetColor(final AbstractContainerScreen<?> screen, final int argb) {
        final Set<Integer> targets = EditModeState.editTargetIndices();
        // Colors are set locally first so the change shows at once; out-of-range indices are
        // skipped locally, but the full target set goes into the packet.
        ModuleLayoutManager.containerOf(screen).ifPresent(container -> container.layout().ifPresent(layout -> {
            for (final int target : targets) {
                if (target == LayoutData.CRAFTING_PANEL_INDEX) {
                    layout.setCraftingPanelColor(argb);
                } else if (target >= 0 && target < container.effectiveModuleCount()) {
                    layout.setColor(target, argb);
                }
            }
            SetSelectedColorsPacket.send(targets, argb);
        }));
    }

    /** Removes the color override from every selected target. */
    private static void resetModuleColor(final AbstractContainerScreen<?> screen) {
        // Mirrors applyPresetColor, clearing overrides instead of setting them and sending one
        // reset packet for the full target set; without a container or layout nothing happens.
        final Set<Integer> targets = EditModeState.editTargetIndices();
        ModuleLayoutManager.containerOf(screen).ifPresent(container -> container.layout().ifPresent(layout -> {
            for (final int target : targets) {
                if (target == LayoutData.CRAFTING_PANEL_INDEX) {
                    layout.resetCraftingPanelColor();
                } else if (target >= 0 && target < container.effectiveModuleCount()) {
                    layout.resetColor(target);
                }
            }
            SetSelectedColorsPacket.sendReset(targets);
        }));
    }
}
