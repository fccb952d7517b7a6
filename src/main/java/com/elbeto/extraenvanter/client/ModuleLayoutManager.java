/*
 * Computes, caches and applies screen-local rectangles (relative to the container screen's
 * leftPos/topPos) for belt module panels, the scrollable control drawer and the portable crafting
 * panel, and registers the client GUI and raw-input hooks that drive them. After a container
 * screen finishes init, applyLayout resolves module panels through runtimeLayout, then writes x/y
 * into module, upgrade and crafting slots. runtimeLayout steers panels around foreign widgets,
 * outside slots and the open drawer. Drawer geometry comes from drawerLayout, and the drawer
 * bounds getters all read from it. Three WeakHashMap caches keyed by screen reuse results while
 * their keys match, and state is read from ControlDrawerState, EditModeState and
 * ClientPersonalSettings.
 */
package com.elbeto.extraenvanter.client;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.data.PersonalSettingsData;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.logic.LayoutPreset;
import com.elbeto.extraenvanter.logic.LayoutValidator;
import com.elbeto.extraenvanter.logic.MergeGeometry;
import com.elbeto.extraenvanter.logic.PanelTiles;
import com.elbeto.extraenvanter.mixin.AbstractContainerScreenAccessor;
import com.elbeto.extraenvanter.mixin.CreativeSlotWrapperAccessor;
import com.elbeto.extraenvanter.mixin.ScreenAccessor;
import com.elbeto.extraenvanter.screen.slot.BeltModuleSlot;
import com.elbeto.extraenvanter.screen.slot.CraftingUpgradeResultSlot;
import com.elbeto.extraenvanter.screen.slot.CraftingUpgradeSlot;
import com.elbeto.extraenvanter.screen.slot.UpgradeSlot;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.client.ClientGuiEvent;
import dev.architectury.event.events.client.ClientRawInputEvent;
import dev.architectury.platform.Platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultSlot;

public final class ModuleLayoutManager {
    /**
     * Side of the 3×3 slot grid inside a module: three 18 px slot cells give 54. It is also the
     * step between merged cells in panelTilesOf and multiSelectCheckmarkBounds.
     */
    public static final int MODULE_GRID_PX = 54;
    /**
     * Full module panel edge: the 54 px grid plus MODULE_PANEL_PADDING on both sides, 54 + 3 + 3 =
     * 60. applyLayout puts a module's first slot at the panel origin plus that padding.
     */
    public static final int MODULE_PANEL_SIZE = 60;
    public static final int MODULE_PANEL_GAP = 2;
    public static final int MODULE_PANEL_PADDING = 3;
    private static final int MODULE_VERTICAL_GAP = 2;
    /**
     * Distance between row tops, 60 + 2 = 62. panelY steps by it and nearestRow rounds against it.
     */
    private static final int MODULE_VERTICAL_STEP = MODULE_PANEL_SIZE + MODULE_VERTICAL_GAP;
    private static final int SCREEN_EDGE_PADDING = 4;
    private static final int JEI_UTILITY_BUTTON_SIZE = 20;
    private static final int JEI_UTILITY_BOTTOM_PADDING = 6;
    private static final int JEI_UTILITY_DRAWER_GAP = 4;
    /**
     * Bottom space kept free when the mod with id "jei" is loaded: 20 + 6 + 4 = 30 px, against
     * SCREEN_EDGE_PADDING (4) otherwise.
     */
    private static final int JEI_BOTTOM_UTILITY_RESERVE = JEI_UTILITY_BUTTON_SIZE + JEI_UTILITY_BOTTOM_PADDING + JEI_UTILITY_DRAWER_GAP;
    private static final int COLOR_SLIDER_HEIGHT = 7;
    private static final int COLOR_SLIDER_GAP = 4;
    private static final int COLOR_PANEL_PADDING = 3;
    private static final int COLOR_PANEL_GAP = 3;
    private static final int COLOR_PRESET_SIZE = 16;
    private static final int COLOR_PRESET_COLUMNS = 6;
    private static final int COLOR_ACTION_HEIGHT = 12;
    private static final int DRAWER_SECTION_HEIGHT = 10;
    public static final int DRAWER_WIDTH = 132;
    private static final int DRAWER_GAP = 6;
    private static final int CREATIVE_TAB_ROW_HEIGHT = 32;
    private static final int DRAWER_PADDING = 6;
    private static final int DRAWER_TITLE_HEIGHT = 18;
    private static final int DRAWER_CONTROL_HEIGHT = 16;
    private static final int DRAWER_CONTENT_GAP = 6;
    private static final int DRAWER_SECTION_GAP = 7;
    private static final int DRAWER_CONTROL_GAP = 4;
    public static final int SELECTION_TRAY_PADDING = 3;
    private static final int CRAFTING_HANDLE_HEIGHT = 14;
    /**
     * The scroll viewport begins 30 px below the drawer top, the same offset as DRAWER_PADDING +
     * DRAWER_TITLE_HEIGHT + DRAWER_CONTENT_GAP (6 + 18 + 6), where the first content row starts.
     * The middle-drag hook, isDrawerRowVisible and applyLayout all test against it.
     */
    public static final int DRAWER_SCROLL_VIEWPORT_TOP_OFFSET = 30;
    public static final int DRAWER_SCROLL_BOTTOM_PADDING = 6;
    public static final int DRAWER_SCROLLBAR_TRACK_WIDTH = 4;
    public static final int DRAWER_SCROLLBAR_TRACK_GAP = 3;
    public static final int INVENTORY_COLOR = -3750202;

    /**
     * Twelve preset colors shared by the module palette and the menu color panel. With
     * COLOR_PRESET_COLUMNS at 6 they fill exactly two rows, which is the height
     * computeDrawerLayout reserves for preset content (COLOR_PRESET_SIZE * 2 + COLOR_PANEL_GAP).
     */
    private static final int[] COLOR_PRESETS = new int[] {
        -3584691, -2590160, -2047158, -10241955, -12797518,
        -11827505, -7774012, -4040805, -7644629, INVENTORY_COLOR,
        -12960442, -923960
    };

    /**
     * Last panel map per screen together with the fingerprint it was built from. Weak keys let an
     * entry go once its screen is unreachable; applyLayout also removes the entry when an external
     * menu's container reports a refresh.
     */
    private static final Map<AbstractContainerScreen<?>, RuntimeLayout> RUNTIME_LAYOUTS = new WeakHashMap<>();

    /**
     * Sentinel for anything not shown: far off screen and zero-sized, so contains is false for
     * every point, and many callers test width <= 0 to detect it. Slots are parked at its x/y to
     * hide them.
     */
    public static final ModuleBounds HIDDEN_BOUNDS = new ModuleBounds(-10000, -10000, 0, 0);

    /**
     * Columns per side tried by findSafePanelBounds, which wraps the column index modulo this
     * count.
     */
    private static final int MAX_SIDE_COLUMNS = 4;
    /**
     * Width of the strip reserved left of the image while the recipe book is open on the player
     * inventory screen.
     */
    private static final int RECIPE_BOOK_WIDTH = 147;
    private static final int STORAGE_PANEL_COLUMNS = 2;

    private ModuleLayoutManager() {
    }

    /**
     * Rectangle in screen-local coordinates, relative to leftPos/topPos, so a negative x lies left
     * of the container image and a negative y above it.
     */
    public record ModuleBounds(int x, int y, int width, int height) {
        /**
         * Half-open test: a panel at x 0 with width 60 contains x 0 to 59 but not x 60.
         */
        public boolean contains(int localX, int localY) {
            return localX >= x && localX < x + width && localY >= y && localY < y + height;
        }

        /**
         * Strict overlap, so rectangles that only share an edge do not intersect: x 0 width 60
         * against x 60 tests 60 > 60, which is false. Touching panels therefore do not block each
         * other.
         */
        public boolean intersects(ModuleBounds other) {
            return x < other.x + other.width && x + width > other.x && y < other.y + other.height && y + height > other.y;
        }
    }

    /**
     * Parts of the crafting panel, all local: the panel rectangle, the 3×3 grid area, the result
     * slot, the arrow and the title y. A hidden surface uses HIDDEN_BOUNDS for every rectangle.
     */
    public record CraftingSurface(
        ModuleBounds panel,
        ModuleBounds grid,
        ModuleBounds result,
        ModuleBounds arrow,
        int titleY
    ) {
        /**
         * Visible only for a positive-size panel, which HIDDEN_BOUNDS never is.
         */
        public boolean isVisible() {
            return panel.width() > 0 && panel.height() > 0;
        }
    }

    /**
     * Cached module panel rectangles by module index, paired with the fingerprint they were
     * computed under; runtimeLayout stores an immutable copy of the map.
     */
    private record RuntimeLayout(LayoutFingerprint fingerprint, Map<Integer, ModuleBounds> panels) {
    }

    /**
     * Everything runtimeLayout compares to decide reuse: screen and image geometry, a hash of
     * reserved rectangles and outside slots, a hash of module positions and layout options, and
     * the module count. Record equality compares all nine fields.
     */
    private record LayoutFingerprint(
        int left,
        int top,
        int screenWidth,
        int screenHeight,
        int imageWidth,
        int imageHeight,
        int widgetHash,
        int positionHash,
        int moduleCount
    ) {
    }

    /**
     * Every rectangle the control drawer draws or hit-tests. Arrays are indexed as their getters
     * expect: upgradeSlots by upgrade index (always four entries), color and menu color presets by
     * COLOR_PRESETS index, both slider arrays by channel 0 to 2, layoutPresets by LayoutPreset
     * ordinal, themeButtons by Theme ordinal and savedCustomLayoutSlots by slot number.
     */
    public record DrawerLayout(
        ModuleBounds drawer,
        ModuleBounds title,
        ModuleBounds moduleSection,
        ModuleBounds previousModuleBtn,
        ModuleBounds nextModuleBtn,
        ModuleBounds moduleSelectorLabel,
        ModuleBounds editToggle,
        ModuleBounds moduleInventoryToggle,
        ModuleBounds craftingToggle,
        ModuleBounds disableToggleBtn,
        ModuleBounds upgradeSection,
        ModuleBounds upgradeLabel,
        ModuleBounds[] upgradeSlots,
        ModuleBounds multiSelectToggle,
        ModuleBounds mergeToggle,
        ModuleBounds splitToggle,
        ModuleBounds undoBtn,
        ModuleBounds redoBtn,
        ModuleBounds colorSection,
        ModuleBounds colorPalette,
        ModuleBounds[] colorPresets,
        ModuleBounds[] colorSliders,
        ModuleBounds colorCustomAction,
        ModuleBounds colorResetAction,
        ModuleBounds layoutSection,
        ModuleBounds[] layoutPresets,
        ModuleBounds presetsSection,
        ModuleBounds[] savedCustomLayoutSlots,
        ModuleBounds saveCustomLayout,
        ModuleBounds loadCustomLayout,
        ModuleBounds appearanceSection,
        ModuleBounds[] themeButtons,
        ModuleBounds menuColorToggle,
        ModuleBounds menuColorPanel,
        ModuleBounds[] menuColorPresets,
        ModuleBounds[] menuColorSliders,
        ModuleBounds menuColorAction
    ) {
    }

    /**
     * Every input computeDrawerLayout reads. The children and renderables counts are included so
     * that widgets being added or removed cause a rebuild even when the geometry is unchanged.
     */
    private record DrawerLayoutKey(
        int leftPos,
        int topPos,
        int screenWidth,
        int screenHeight,
        int imageWidth,
        int imageHeight,
        int slotCount,
        boolean customColorMode,
        boolean menuColorOpen,
        boolean customMenuColorMode,
        boolean menuBodyExpanded,
        boolean multiSelectOpen,
        int scrollOffset,
        int drawerWidthPercent,
        int childrenCount,
        int renderablesCount
    ) {
    }

    /**
     * One cached drawer layout per screen. computeDrawerLayout also pushes the max scroll into
     * ControlDrawerState, so on a cache hit the value from the last rebuild stays in effect.
     */
    private static final Map<AbstractContainerScreen<?>, DrawerLayoutEntry> DRAWER_LAYOUT_CACHE = new WeakHashMap<>();
    public static final int DRAWER_INFO_ICON_SIZE = 7;

    private record DrawerLayoutEntry(DrawerLayoutKey key, DrawerLayout layout) {
    }

    /**
     * CUSTOM and PRESETS share the first palette button, chosen by the current color mode; RESET
     * is the second button.
     */
    public enum ColorPaletteAction {
        CUSTOM, PRESETS, RESET
    }

    public enum DrawerSection {
        MODULE, MODULE_COLOR, LAYOUT, PRESETS, APPEARANCE, UPGRADES
    }

    /**
     * Both values map to the same single menu color button; which one it stands for depends on
     * custom menu color mode.
     */
    public enum MenuColorAction {
        CUSTOM, PRESETS
    }

    public static void register() {
        // After any screen finishes init, container screens get their slots positioned. For the
        // player inventory screen the drawer state is then reset, and the drawer is reopened or
        // closed according to whether a belt is equipped.
        ClientGuiEvent.INIT_POST.register((screen, access) -> {
            if (screen instanceof AbstractContainerScreen<?> container) {
                applyLayout(container);
            }

            if (screen instanceof InventoryScreen inventoryScreen) {
                ControlDrawerState.reset();
                refreshControls(inventoryScreen);
            }
        });

        ClientRawInputEvent.MOUSE_SCROLLED.register((client, amountX, amountY) -> {
            // On Forge this raw scroll hook lets every event through unhandled.
            if (Platform.isForge()) {
                return EventResult.pass();
            }
            net.minecraft.client.gui.screens.Screen currentScreen = client.screen;
            if (currentScreen instanceof AbstractContainerScreen<?> container) {
                // Raw window pixels (screen size, not framebuffer size) are converted to GUI-scaled
                // coordinates. Example: xpos 960 in a 1920 px window at a GUI width of 480 gives
                // 240. Math.max(1, ...) avoids dividing by a zero-sized window.
                double mouseX = client.mouseHandler.xpos() * client.getWindow().getGuiScaledWidth() / Math.max(1, client.getWindow().getScreenWidth());
                double mouseY = client.mouseHandler.ypos() * client.getWindow().getGuiScaledHeight() / Math.max(1, client.getWindow().getScreenHeight());
                // When the drawer consumed the wheel, slots are laid out again so the upgrade
                // slots follow the new scroll offset, and interruptTrue keeps the event from being
                // handled further.
                if (scrollControlDrawer(container, mouseX, mouseY, amountY)) {
                    applyLayout(container);
                    return EventResult.interruptTrue();
                }
            }
            return EventResult.pass();
        });

        ClientRawInputEvent.MOUSE_CLICKED_PRE.register((client, button, action, mods) -> {
            // Only button 2, the middle button, is handled; action 1 is a press and action 0 a
            // release.
            if (button != 2) return EventResult.pass();
            // A release ends a middle-button drag wherever the cursor is, so a drag that has left
            // the drawer still stops.
            if (action == 0) {
                if (ControlDrawerState.isDraggingMiddleScroll()) {
                    ControlDrawerState.stopMiddleScrollDrag();
                }
                return EventResult.pass();
            }
            if (action != 1) return EventResult.pass();
            net.minecraft.client.gui.screens.Screen currentScreen = client.screen;
            if (!(currentScreen instanceof AbstractContainerScreen<?> container)) return EventResult.pass();
            // Drag scrolling needs an open, expanded drawer.
            if (!ControlDrawerState.isOpen() || !ControlDrawerState.isMenuBodyExpanded()) return EventResult.pass();

            double mouseX = client.mouseHandler.xpos() * client.getWindow().getGuiScaledWidth() / Math.max(1, client.getWindow().getScreenWidth());
            double mouseY = client.mouseHandler.ypos() * client.getWindow().getGuiScaledHeight() / Math.max(1, client.getWindow().getScreenHeight());

            AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) container;
            int localY = (int) mouseY - accessor.extraenvanter$getTopPos();
            ModuleBounds drawer = controlDrawerBounds(container);
            if (!drawer.contains((int) mouseX - accessor.extraenvanter$getLeftPos(), localY)) return EventResult.pass();

            int viewportTop = drawer.y() + DRAWER_SCROLL_VIEWPORT_TOP_OFFSET;
            int viewportBottom = drawer.y() + drawer.height() - DRAWER_SCROLL_BOTTOM_PADDING;
            // The press must land inside the scroll viewport, between the content top and the
            // bottom padding, and there must be something to scroll. Every path returns pass, so
            // the click still reaches the screen.
            if (ControlDrawerState.maxScroll() <= 0 || localY < viewportTop || localY > viewportBottom) {
                return EventResult.pass();
            }
            ControlDrawerState.startMiddleScrollDrag(localY);
            return EventResult.pass();
        });
    }

    /**
     * Keeps the drawer open exactly while the screen's container has an equipped belt; open() is
     * called only from the closed state. Returns whether a belt is equipped.
     */
    public static boolean refreshControls(AbstractContainerScreen<?> screen) {
        boolean hasBelt = hasEquippedBelt(screen);
        if (hasBelt) {
            if (!ControlDrawerState.isOpen()) {
                ControlDrawerState.open();
            }
        } else {
            ControlDrawerState.close();
        }
        return hasBelt;
    }

    /**
     * Returns the drawer layout for the current state, reusing the cached one while the key is
     * equal, so calls made in one state share one object. With no belt container slotCount is 0
     * and the upgrade row centers on an empty width.
     */
    public static DrawerLayout drawerLayout(AbstractContainerScreen<?> screen) {
        var accessor = (AbstractContainerScreenAccessor) screen;
        var screenAccessor = (ScreenAccessor) screen;
        int slotCount = containerOf(screen)
            .map(container -> container.upgradeSlotCount())
            .orElse(0);
        DrawerLayoutKey key = new DrawerLayoutKey(
            accessor.extraenvanter$getLeftPos(),
            accessor.extraenvanter$getTopPos(),
            screenAccessor.extraenvanter$getScreenWidth(),
            screenAccessor.extraenvanter$getScreenHeight(),
            accessor.extraenvanter$getImageWidth(),
            accessor.extraenvanter$getImageHeight(),
            slotCount,
            EditModeState.isCustomColorMode(),
            ControlDrawerState.isMenuColorOpen(),
            ControlDrawerState.isCustomMenuColorMode(),
            ControlDrawerState.isMenuBodyExpanded(),
            ControlDrawerState.isMultiSelectMode(),
            ControlDrawerState.scrollOffset(),
            ClientPersonalSettings.drawerWidthPercent(),
            screen.children().size(),
            screenAccessor.extraenvanter$getRenderables().size()
        );
        DrawerLayoutEntry entry = DRAWER_LAYOUT_CACHE.get(screen);
        if (entry != null && entry.key().equals(key)) {
            return entry.layout();
        }
        DrawerLayout resolved = computeDrawerLayout(screen, key);
        DRAWER_LAYOUT_CACHE.put(screen, new DrawerLayoutEntry(key, resolved));
        return resolved;
    }

    /**
     * Returns the control drawer's fixed origin and its available height, in
     * LOCAL coordinates (relative to leftPos/topPos).
     *
     * The drawer sits at the same screen location whether it's COLLAPSED
     * (button only) or EXPANDED (full panel).
     */
    private static int[] fixedDrawerOrigin(int absoluteLeft, int absoluteTop, int screenHeight) {
        // Absolute screen coords of the drawer's top-left, with a small 4 px margin from the screen edge.
        int absX = SCREEN_EDGE_PADDING;
        int absY = SCREEN_EDGE_PADDING;

        // Convert to LOCAL coordinates (relative to inventory leftPos/topPos).
        int baseX = absX - absoluteLeft;
        int baseY = absY - absoluteTop;

        int bottomReserve = Platform.isModLoaded("jei") ? JEI_BOTTOM_UTILITY_RESERVE : SCREEN_EDGE_PADDING;

        // Convert the absolute bottom edge to local space, leaving extra room when JEI is loaded.
        int localScreenBottom = screenHeight - bottomReserve - absoluteTop;

        // The drawer's available height is derived from screen space, not its content.
        int minimumHeight = 30;
        // Example without the "jei" mod: leftPos 100, topPos 40 and screen height 240 give origin
        // (-96, -36), local bottom 240 - 4 - 40 = 196 and height max(30, 196 + 36) = 232, the
        // screen height minus 4 px at top and bottom.
        int drawerAvailableHeight = Math.max(minimumHeight, localScreenBottom - baseY);

        return new int[] { baseX, baseY, drawerAvailableHeight };
    }

    private static DrawerLayout computeDrawerLayout(AbstractContainerScreen<?> screen, DrawerLayoutKey key) {
        int absoluteLeft = key.leftPos();
        int absoluteTop = key.topPos();
        int screenWidth = key.screenWidth();
        int screenHeight = key.screenHeight();
        int imageWidth = key.imageWidth();

        // drawerWidthPercent is an offset from 100 %: 25 gives round(132 * 125 / 100) = 165 and
        // -50 gives 66. The cap leaves the image width plus 12 px but never goes below 88: screen
        // 250 and image 176 give max(88, 62) = 88, so a 165 preference becomes 88, while a 66
        // preference stays 66.
        int preferredWidth = Math.round(DRAWER_WIDTH * (100 + key.drawerWidthPercent()) / 100.0f);
        int width = Math.min(preferredWidth, Math.max(88, screenWidth - imageWidth - 12));

        // Fixed absolute position — not affected by drawer open/close
        int[] fixedOrigin = fixedDrawerOrigin(absoluteLeft, absoluteTop, screenHeight);
        int drawerOriginX = fixedOrigin[0];
        int drawerOriginY = fixedOrigin[1];
        int drawerAvailableHeight = fixedOrigin[2];

        // Collapsed drawer: a 30 px strip with just the title. All other rectangles are
        // HIDDEN_BOUNDS, but the arrays keep their full lengths so index-based getters still work,
        // and max scroll is set to 0 so the scroll and drag handlers stop early.
        if (!key.menuBodyExpanded()) {
            int drawerHeight = 30;
            ModuleBounds drawer = new ModuleBounds(drawerOriginX, drawerOriginY, width, drawerHeight);
            ModuleBounds title = new ModuleBounds(drawer.x() + DRAWER_PADDING,
                drawer.y() + DRAWER_PADDING,
                drawer.width() - DRAWER_PADDING * 2,
                DRAWER_TITLE_HEIGHT);

            ModuleBounds[] hiddenUpgradeSlots = new ModuleBounds[4];
            Arrays.fill(hiddenUpgradeSlots, HIDDEN_BOUNDS);
            ModuleBounds[] hiddenColorPresets = new ModuleBounds[COLOR_PRESETS.length];
            Arrays.fill(hiddenColorPresets, HIDDEN_BOUNDS);
            ModuleBounds[] hiddenColorSliders = new ModuleBounds[3];
            Arrays.fill(hiddenColorSliders, HIDDEN_BOUNDS);
            ModuleBounds[] hiddenLayoutPresets = new ModuleBounds[LayoutPreset.values().length];
            Arrays.fill(hiddenLayoutPresets, HIDDEN_BOUNDS);
            ModuleBounds[] hiddenSavedSlots = new ModuleBounds[LayoutData.CUSTOM_LAYOUT_SLOT_COUNT];
            Arrays.fill(hiddenSavedSlots, HIDDEN_BOUNDS);
            ModuleBounds[] hiddenThemeButtons = new ModuleBounds[PersonalSettingsData.Theme.values().length];
            Arrays.fill(hiddenThemeButtons, HIDDEN_BOUNDS);
            ModuleBounds[] hiddenMenuColorPresets = new ModuleBounds[COLOR_PRESETS.length];
            Arrays.fill(hiddenMenuColorPresets, HIDDEN_BOUNDS);
            ModuleBounds[] hiddenMenuColorSliders = new ModuleBounds[3];
            Arrays.fill(hiddenMenuColorSliders, HIDDEN_BOUNDS);

            ControlDrawerState.setMaxScroll(0);

            return new DrawerLayout(drawer, title, HIDDEN_BOUNDS, HIDDEN_BOUNDS, HIDDEN_BOUNDS, HIDDEN_BOUNDS, HIDDEN_BOUNDS,
                HIDDEN_BOUNDS, HIDDEN_BOUNDS, HIDDEN_BOUNDS, HIDDEN_BOUNDS, HIDDEN_BOUNDS,
                hiddenUpgradeSlots, HIDDEN_BOUNDS,
                HIDDEN_BOUNDS, HIDDEN_BOUNDS, HIDDEN_BOUNDS, HIDDEN_BOUNDS, HIDDEN_BOUNDS,
                HIDDEN_BOUNDS, hiddenColorPresets, hiddenColorSliders,
                HIDDEN_BOUNDS, HIDDEN_BOUNDS,
                HIDDEN_BOUNDS, hiddenLayoutPresets, HIDDEN_BOUNDS, hiddenSavedSlots, HIDDEN_BOUNDS, HIDDEN_BOUNDS,
                HIDDEN_BOUNDS, hiddenThemeButtons,
                HIDDEN_BOUNDS, HIDDEN_BOUNDS, hiddenMenuColorPresets, hiddenMenuColorSliders, HIDDEN_BOUNDS);
        }

        // Expanded drawer: first every row's unscrolled y is derived from the row above it, then
        // the rectangles are built with the scroll offset subtracted. Only the drawer and its
        // title stay fixed.
        int titleX = drawerOriginX + DRAWER_PADDING;
        int titleY = drawerOriginY + DRAWER_PADDING;

        int titleWidth = width - DRAWER_PADDING * 2;
        int drawerContentY = titleY + DRAWER_TITLE_HEIGHT + DRAWER_CONTENT_GAP;

        // Rows stack from drawerContentY (origin + 30): the module header, prev/next at +12, then
        // the edit, disable, module inventory and crafting toggles at +32, +51, +70 and +89. The
        // -1 terms make the last three rows 19 px apart instead of 20.
        int moduleSectionY = drawerContentY;
        int prevBtnY = moduleSectionY + DRAWER_SECTION_HEIGHT + 2;
        int editToggleY = prevBtnY + DRAWER_CONTROL_HEIGHT + DRAWER_CONTROL_GAP;
        int disableToggleBtnY = editToggleY + DRAWER_CONTROL_HEIGHT + DRAWER_CONTROL_GAP - 1;
        int moduleInventoryToggleY = disableToggleBtnY + DRAWER_CONTROL_HEIGHT + DRAWER_CONTROL_GAP - 1;
        int craftingToggleY = moduleInventoryToggleY + DRAWER_CONTROL_HEIGHT + DRAWER_CONTROL_GAP - 1;

        int upgradeSectionY = craftingToggleY + DRAWER_CONTROL_HEIGHT + DRAWER_SECTION_GAP;
        int upgradeLabelY = upgradeSectionY;
        int upgradeSlotsY = upgradeLabelY + 12 + 2;

        int multiSelectToggleY = upgradeSlotsY + 18 + DRAWER_CONTROL_GAP + 2;
        boolean selectionTray = key.multiSelectOpen();
        int mergeToggleY = multiSelectToggleY + DRAWER_CONTROL_HEIGHT + SELECTION_TRAY_PADDING;
        // The merge/split tray row exists only while multi-select is open; undo/redo then sit 22
        // px lower than with the tray closed (42 against 20 below the multi-select toggle).
        int undoBtnY = selectionTray
            ? mergeToggleY + DRAWER_CONTROL_HEIGHT + SELECTION_TRAY_PADDING + DRAWER_CONTROL_GAP
            : multiSelectToggleY + DRAWER_CONTROL_HEIGHT + DRAWER_CONTROL_GAP;

        int colorSectionY = undoBtnY + DRAWER_CONTROL_HEIGHT + DRAWER_SECTION_GAP;
        // Palette content is 29 px for three sliders (7 * 3 + 4 * 2) or 35 px for two preset rows
        // (16 * 2 + 3); padding, the 12 px action row and 6 more px give a palette of 50 or 56.
        int colorContentHeight = key.customColorMode()
            ? COLOR_SLIDER_HEIGHT * 3 + COLOR_SLIDER_GAP * 2
            : COLOR_PRESET_SIZE * 2 + COLOR_PANEL_GAP;
        int colorPaletteHeight = colorContentHeight + COLOR_PANEL_PADDING + COLOR_ACTION_HEIGHT + 6;
        int colorPaletteY = colorSectionY + DRAWER_SECTION_HEIGHT + 2;

        int layoutSectionY = colorPaletteY + colorPaletteHeight + DRAWER_SECTION_GAP + 1;
        int layoutPresetStartY = layoutSectionY + DRAWER_SECTION_HEIGHT + DRAWER_CONTROL_GAP;
        // The layout preset grid is two rows of 16 px with 3 px between them, matching the 2×2
        // placement built below.
        int presetGridBottom = layoutPresetStartY + DRAWER_CONTROL_HEIGHT + 3 + DRAWER_CONTROL_HEIGHT;
        int presetsSectionY = presetGridBottom + DRAWER_SECTION_GAP + 1;
        int savedCustomLayoutSlotsY = presetsSectionY + DRAWER_SECTION_HEIGHT + DRAWER_CONTROL_GAP;
        int saveCustomLayoutY = savedCustomLayoutSlotsY + DRAWER_CONTROL_HEIGHT + DRAWER_CONTROL_GAP;

        int appearanceSectionY = saveCustomLayoutY + DRAWER_CONTROL_HEIGHT + DRAWER_SECTION_GAP + 1;
        int themeButtonsY = appearanceSectionY + DRAWER_SECTION_HEIGHT + DRAWER_CONTROL_GAP;
        int menuColorToggleY = themeButtonsY + DRAWER_CONTROL_HEIGHT + DRAWER_CONTROL_GAP;
        int menuColorPanelY = 0;
        int menuPanelHeight = 0;
        int appearanceContentBottom;
        // The menu color panel adds its height only when open; otherwise the content ends at the
        // bottom of the menu color toggle.
        if (key.menuColorOpen()) {
            int menuContentHeight = key.customMenuColorMode()
                ? COLOR_SLIDER_HEIGHT * 3 + COLOR_SLIDER_GAP * 2
                : COLOR_PRESET_SIZE * 2 + COLOR_PANEL_GAP;
            menuPanelHeight = menuContentHeight + COLOR_PANEL_PADDING + COLOR_ACTION_HEIGHT + 6;
            menuColorPanelY = menuColorToggleY + DRAWER_CONTROL_HEIGHT + DRAWER_CONTROL_GAP;
            appearanceContentBottom = menuColorPanelY + menuPanelHeight;
        } else {
            appearanceContentBottom = menuColorToggleY + DRAWER_CONTROL_HEIGHT;
        }

        // Example with tray and menu panel closed and presets shown: content runs from origin + 30
        // to origin + 464, 434 px, so the drawer would need 12 + 18 + 6 + 434 = 470. With 232
        // available the drawer is 232 tall, the viewport 232 - 36 = 196 and the max scroll 434 -
        // 196 = 238.
        int totalContentHeight = appearanceContentBottom - drawerContentY;
        int maxAvailableDrawerHeight = drawerAvailableHeight;
        int neededDrawerHeight = DRAWER_PADDING * 2 + DRAWER_TITLE_HEIGHT + DRAWER_CONTENT_GAP + totalContentHeight;
        int actualDrawerHeight = Math.min(maxAvailableDrawerHeight, neededDrawerHeight);
        int viewportHeight = actualDrawerHeight - (DRAWER_PADDING * 2 + DRAWER_TITLE_HEIGHT + DRAWER_CONTENT_GAP);
        // Maksimum dikey kaydirma
        int calculatedMaxScroll = Math.max(0, totalContentHeight - viewportHeight);
        ControlDrawerState.setMaxScroll(calculatedMaxScroll);

        // When scrolling is possible, a 7 px gutter (4 px track + 3 px gap) is taken off the right
        // of full-width rows for the scrollbar.
        int scrollGutter = calculatedMaxScroll > 0
            ? DRAWER_SCROLLBAR_TRACK_WIDTH + DRAWER_SCROLLBAR_TRACK_GAP
            : 0;

        // Rows below subtract this offset. Rows scrolled out of the viewport still get real
        // rectangles; isDrawerRowVisible and the viewport test in applyLayout decide what is
        // shown.
        int scroll = key.scrollOffset();

        ModuleBounds drawer = new ModuleBounds(drawerOriginX, drawerOriginY, width, actualDrawerHeight);
        ModuleBounds title = new ModuleBounds(titleX, titleY, titleWidth, DRAWER_TITLE_HEIGHT);

        ModuleBounds moduleSection = new ModuleBounds(drawer.x() + DRAWER_PADDING, moduleSectionY - scroll, drawer.width() - DRAWER_PADDING * 2 - scrollGutter, DRAWER_SECTION_HEIGHT);
        ModuleBounds prevBtn = new ModuleBounds(drawer.x() + DRAWER_PADDING, prevBtnY - scroll, 18, DRAWER_CONTROL_HEIGHT);
        ModuleBounds nextBtn = new ModuleBounds(drawer.x() + drawer.width() - DRAWER_PADDING - scrollGutter - 18, prevBtnY - scroll, 18, DRAWER_CONTROL_HEIGHT);
        // The label fills the space between the arrow buttons with 2 px on each side. Width 132
        // with a 7 px gutter: prev at x + 6, next at x + 101, label from x + 26 with width 101 - 6
        // - 18 - 4 = 73.
        ModuleBounds moduleSelectorLabel = new ModuleBounds(prevBtn.x() + prevBtn.width() + 2, prevBtn.y(), nextBtn.x() - prevBtn.x() - prevBtn.width() - 4, DRAWER_CONTROL_HEIGHT);

        ModuleBounds editToggle = new ModuleBounds(drawer.x() + DRAWER_PADDING, editToggleY - scroll, drawer.width() - DRAWER_PADDING * 2 - scrollGutter, DRAWER_CONTROL_HEIGHT);
        ModuleBounds moduleInventoryToggle = new ModuleBounds(drawer.x() + DRAWER_PADDING, moduleInventoryToggleY - scroll, drawer.width() - DRAWER_PADDING * 2 - scrollGutter, DRAWER_CONTROL_HEIGHT);
        ModuleBounds craftingToggle = new ModuleBounds(drawer.x() + DRAWER_PADDING, craftingToggleY - scroll, drawer.width() - DRAWER_PADDING * 2 - scrollGutter, DRAWER_CONTROL_HEIGHT);
        ModuleBounds disableToggleBtn = new ModuleBounds(drawer.x() + DRAWER_PADDING, disableToggleBtnY - scroll, drawer.width() - DRAWER_PADDING * 2 - scrollGutter, DRAWER_CONTROL_HEIGHT);

        ModuleBounds upgradeSection = new ModuleBounds(drawer.x() + DRAWER_PADDING, upgradeSectionY - scroll, drawer.width() - DRAWER_PADDING * 2 - scrollGutter, DRAWER_SECTION_HEIGHT);
        ModuleBounds upgradeLabel = new ModuleBounds(upgradeSection.x(), upgradeLabelY - scroll, upgradeSection.width(), DRAWER_SECTION_HEIGHT + 2);

        int slotCount = key.slotCount();
        // Four slot rectangles are always built, centered on the count actually present. Two slots
        // span 2 * 18 + 4 = 40, so in a 132 px drawer they start at x + floorDiv(92, 2) = x + 46
        // and x + 68, and indices 2 and 3 continue at x + 90 and x + 112. Centering uses the whole
        // drawer width, not the padded row.
        int totalUpgradeWidth = slotCount <= 0 ? 0 : slotCount * 18 + (slotCount - 1) * 4;
        ModuleBounds[] upgradeSlots = new ModuleBounds[4];
        for (int i = 0; i < 4; i++) {
            upgradeSlots[i] = new ModuleBounds(
                drawer.x() + Math.floorDiv(drawer.width() - totalUpgradeWidth, 2) + i * (18 + 4),
                upgradeSlotsY - scroll,
                18, 18);
        }

        ModuleBounds multiSelectToggle = new ModuleBounds(drawer.x() + DRAWER_PADDING, multiSelectToggleY - scroll, drawer.width() - DRAWER_PADDING * 2 - scrollGutter, DRAWER_CONTROL_HEIGHT);
        // The tray is inset by SELECTION_TRAY_PADDING on both sides and split into merge and split
        // buttons 3 px apart, with any odd pixel going to split. Width 132 without gutter: inner
        // 114, merge floorDiv(111, 2) = 55, split 114 - 55 - 3 = 56.
        int trayPadding = SELECTION_TRAY_PADDING * 2;
        int trayInnerX = drawer.x() + DRAWER_PADDING + SELECTION_TRAY_PADDING;
        int trayInnerWidth = drawer.width() - DRAWER_PADDING * 2 - scrollGutter - trayPadding;
        int mergeHalfWidth = Math.floorDiv(trayInnerWidth - SELECTION_TRAY_PADDING, 2);
        ModuleBounds mergeToggle = selectionTray ? new ModuleBounds(trayInnerX, mergeToggleY - scroll, mergeHalfWidth, DRAWER_CONTROL_HEIGHT) : HIDDEN_BOUNDS;
        ModuleBounds splitToggle = selectionTray ? new ModuleBounds(trayInnerX + mergeHalfWidth + SELECTION_TRAY_PADDING, mergeToggleY - scroll, trayInnerWidth - mergeHalfWidth - SELECTION_TRAY_PADDING, DRAWER_CONTROL_HEIGHT) : HIDDEN_BOUNDS;

        // Half of a full row less a 3 px gap, shared by undo/redo, the layout preset grid and
        // save/load: floorDiv(132 - 12 - 3, 2) = 58, so a pair spans 119 of the 120 px row.
        int halfWidth = Math.floorDiv(drawer.width() - DRAWER_PADDING * 2 - scrollGutter - 3, 2);
        ModuleBounds undoBtn = new ModuleBounds(drawer.x() + DRAWER_PADDING, undoBtnY - scroll, halfWidth, DRAWER_CONTROL_HEIGHT);
        ModuleBounds redoBtn = new ModuleBounds(undoBtn.x() + undoBtn.width() + 3, undoBtn.y(), undoBtn.width(), undoBtn.height());

        ModuleBounds colorSection = new ModuleBounds(drawer.x() + DRAWER_PADDING, colorSectionY - scroll, drawer.width() - DRAWER_PADDING * 2 - scrollGutter, DRAWER_SECTION_HEIGHT);
        ModuleBounds colorPalette = new ModuleBounds(drawer.x() + DRAWER_PADDING, colorPaletteY - scroll, drawer.width() - DRAWER_PADDING * 2 - scrollGutter, colorPaletteHeight);
        int innerWidth = colorPalette.width() - COLOR_PANEL_PADDING * 2;
        // Swatches shrink to fit six columns but stay between 5 and 16 px. Palette 113 wide (132 -
        // 12 - 7 gutter): inner 107, floorDiv(107 - 15, 6) = 15, content 6 * 15 + 15 = 105,
        // centered with floorDiv(2, 2) = 1 px to spare on the left.
        int presetSize = Math.min(COLOR_PRESET_SIZE, Math.max(5, Math.floorDiv(innerWidth - COLOR_PANEL_GAP * (COLOR_PRESET_COLUMNS - 1), COLOR_PRESET_COLUMNS)));
        int presetContentWidth = COLOR_PRESET_COLUMNS * presetSize + COLOR_PANEL_GAP * (COLOR_PRESET_COLUMNS - 1);
        int presetStartX = colorPalette.x() + COLOR_PANEL_PADDING + Math.floorDiv(innerWidth - presetContentWidth, 2);
        ModuleBounds[] colorPresets = new ModuleBounds[COLOR_PRESETS.length];
        // Presets and sliders are both laid out whatever the mode; colorPresetAt and colorSliderAt
        // choose which set responds. Preset i sits at column i % 6 and row i / 6, so index 7 is
        // column 1, row 1.
        for (int i = 0; i < COLOR_PRESETS.length; i++) {
            int col = i % COLOR_PRESET_COLUMNS;
            int row = i / COLOR_PRESET_COLUMNS;
            colorPresets[i] = new ModuleBounds(
                presetStartX + col * (presetSize + COLOR_PANEL_GAP),
                colorPalette.y() + COLOR_PANEL_PADDING + row * (presetSize + COLOR_PANEL_GAP),
                presetSize, presetSize);
        }
        ModuleBounds[] colorSliders = new ModuleBounds[3];
        // Three sliders, one per channel, 11 px apart (7 + 4), each spanning the palette's inner
        // width.
        for (int ch = 0; ch < 3; ch++) {
            int sliderStep = COLOR_SLIDER_HEIGHT + COLOR_SLIDER_GAP;
            colorSliders[ch] = new ModuleBounds(
                colorPalette.x() + COLOR_PANEL_PADDING,
                colorPalette.y() + COLOR_PANEL_PADDING + ch * sliderStep,
                colorPalette.width() - COLOR_PANEL_PADDING * 2,
                COLOR_SLIDER_HEIGHT);
        }
        int actionX = colorPalette.x() + COLOR_PANEL_PADDING;
        int actionWidth = Math.floorDiv(colorPalette.width() - COLOR_PANEL_PADDING * 2 - COLOR_PANEL_GAP, 2);
        // The two action buttons sit on the palette's bottom edge inside its padding, each half of
        // the inner width less the gap.
        int actionY = colorPalette.y() + colorPalette.height() - COLOR_PANEL_PADDING - COLOR_ACTION_HEIGHT;
        ModuleBounds colorCustomAction = new ModuleBounds(actionX, actionY, actionWidth, COLOR_ACTION_HEIGHT);
        ModuleBounds colorResetAction = new ModuleBounds(actionX + actionWidth + COLOR_PANEL_GAP, actionY, actionWidth, COLOR_ACTION_HEIGHT);

        ModuleBounds layoutSection = new ModuleBounds(drawer.x() + DRAWER_PADDING, layoutSectionY - scroll, drawer.width() - DRAWER_PADDING * 2 - scrollGutter, DRAWER_SECTION_HEIGHT);

        int scrolledLayoutPresetStartY = layoutPresetStartY - scroll;
        ModuleBounds[] layoutPresets = new ModuleBounds[LayoutPreset.values().length];
        // RESET gets no button. The other presets fill a 2×2 grid by the switch index: BALANCED
        // and CUSTOM on the first row, ALL_LEFT and ALL_RIGHT on the second. The array is indexed
        // by ordinal, and since the switch expression has no default, a new LayoutPreset constant
        // fails to compile until it is given a cell.
        for (LayoutPreset preset : LayoutPreset.values()) {
            if (preset == LayoutPreset.RESET) {
                layoutPresets[preset.ordinal()] = HIDDEN_BOUNDS;
                continue;
            }
            int idx = switch (preset) {
                case BALANCED -> 0;
                case CUSTOM -> 1;
                case ALL_LEFT -> 2;
                case ALL_RIGHT -> 3;
                case RESET -> -1;
            };
            int col = idx % 2;
            int row = idx / 2;
            layoutPresets[preset.ordinal()] = new ModuleBounds(drawer.x() + DRAWER_PADDING + col * (halfWidth + 3), scrolledLayoutPresetStartY + row * (DRAWER_CONTROL_HEIGHT + 3), halfWidth, DRAWER_CONTROL_HEIGHT);
        }

        ModuleBounds presetsSection = new ModuleBounds(drawer.x() + DRAWER_PADDING, presetsSectionY - scroll, drawer.width() - DRAWER_PADDING * 2 - scrollGutter, DRAWER_SECTION_HEIGHT);
        // Saved layout slots split the row into thirds with 3 px gaps: floorDiv(120 - 6, 3) = 38
        // at width 132 without gutter, placed at x + 6, x + 47 and x + 88.
        int slotGap = DRAWER_CONTROL_GAP - 1;
        int customSlotWidth = Math.floorDiv(drawer.width() - DRAWER_PADDING * 2 - scrollGutter - slotGap * 2, 3);
        ModuleBounds[] savedCustomLayoutSlots = new ModuleBounds[LayoutData.CUSTOM_LAYOUT_SLOT_COUNT];
        for (int slot = 0; slot < LayoutData.CUSTOM_LAYOUT_SLOT_COUNT; slot++) {
            savedCustomLayoutSlots[slot] = new ModuleBounds(
                    drawer.x() + DRAWER_PADDING + slot * (customSlotWidth + slotGap), savedCustomLayoutSlotsY - scroll,
                    customSlotWidth, DRAWER_CONTROL_HEIGHT);
        }
        ModuleBounds saveCustomLayout = new ModuleBounds(drawer.x() + DRAWER_PADDING, saveCustomLayoutY - scroll, halfWidth, DRAWER_CONTROL_HEIGHT);
        ModuleBounds loadCustomLayout = new ModuleBounds(saveCustomLayout.x() + saveCustomLayout.width() + 3, saveCustomLayout.y(), saveCustomLayout.width(), saveCustomLayout.height());

        ModuleBounds appearanceSection = new ModuleBounds(drawer.x() + DRAWER_PADDING, appearanceSectionY - scroll, drawer.width() - DRAWER_PADDING * 2 - scrollGutter, DRAWER_SECTION_HEIGHT);
        int themeGap = DRAWER_CONTROL_GAP - 1;
        // Theme buttons use the same thirds, placed by Theme ordinal.
        int themeWidth = Math.floorDiv(drawer.width() - DRAWER_PADDING * 2 - scrollGutter - themeGap * 2, 3);
        ModuleBounds[] themeButtons = new ModuleBounds[PersonalSettingsData.Theme.values().length];
        for (PersonalSettingsData.Theme theme : PersonalSettingsData.Theme.values()) {
            int idx = theme.ordinal();
            themeButtons[idx] = new ModuleBounds(drawer.x() + DRAWER_PADDING + idx * (themeWidth + themeGap), themeButtonsY - scroll, themeWidth, DRAWER_CONTROL_HEIGHT);
        }

        ModuleBounds menuColorToggle = new ModuleBounds(drawer.x() + DRAWER_PADDING, menuColorToggleY - scroll, drawer.width() - DRAWER_PADDING * 2 - scrollGutter, DRAWER_CONTROL_HEIGHT);
        ModuleBounds[] menuColorPresets = new ModuleBounds[COLOR_PRESETS.length];
        ModuleBounds[] menuColorSliders = new ModuleBounds[3];
        ModuleBounds menuColorPanel;
        ModuleBounds menuColorAction;
        // A closed menu color panel hides everything in it. When open it mirrors the module
        // palette's preset and slider geometry but has a single action button across the full
        // inner width.
        if (!key.menuColorOpen()) {
            menuColorPanel = HIDDEN_BOUNDS;
            for (int i = 0; i < COLOR_PRESETS.length; i++) menuColorPresets[i] = HIDDEN_BOUNDS;
            for (int i = 0; i < 3; i++) menuColorSliders[i] = HIDDEN_BOUNDS;
            menuColorAction = HIDDEN_BOUNDS;
        } else {
            menuColorPanel = new ModuleBounds(drawer.x() + DRAWER_PADDING, menuColorPanelY - scroll, drawer.width() - DRAWER_PADDING * 2 - scrollGutter, menuPanelHeight);
            int menuInnerWidth = menuColorPanel.width() - COLOR_PANEL_PADDING * 2;
            int menuPresetSize = Math.min(COLOR_PRESET_SIZE, Math.max(5, Math.floorDiv(menuInnerWidth - COLOR_PANEL_GAP * (COLOR_PRESET_COLUMNS - 1), COLOR_PRESET_COLUMNS)));
            int menuPresetContentWidth = COLOR_PRESET_COLUMNS * menuPresetSize + COLOR_PANEL_GAP * (COLOR_PRESET_COLUMNS - 1);
            int menuPresetStartX = menuColorPanel.x() + COLOR_PANEL_PADDING + Math.floorDiv(menuInnerWidth - menuPresetContentWidth, 2);
            for (int i = 0; i < COLOR_PRESETS.length; i++) {
                int col = i % COLOR_PRESET_COLUMNS;
                int row = i / COLOR_PRESET_COLUMNS;
                menuColorPresets[i] = new ModuleBounds(menuPresetStartX + col * (menuPresetSize + COLOR_PANEL_GAP), menuColorPanel.y() + COLOR_PANEL_PADDING + row * (menuPresetSize + COLOR_PANEL_GAP), menuPresetSize, menuPresetSize);
            }
            for (int ch = 0; ch < 3; ch++) {
                int sliderStep = COLOR_SLIDER_HEIGHT + COLOR_SLIDER_GAP;
                menuColorSliders[ch] = new ModuleBounds(menuColorPanel.x() + COLOR_PANEL_PADDING, menuColorPanel.y() + COLOR_PANEL_PADDING + ch * sliderStep, menuColorPanel.width() - COLOR_PANEL_PADDING * 2, COLOR_SLIDER_HEIGHT);
            }
            menuColorAction = new ModuleBounds(menuColorPanel.x() + COLOR_PANEL_PADDING, menuColorPanel.y() + menuColorPanel.height() - COLOR_PANEL_PADDING - COLOR_ACTION_HEIGHT, menuColorPanel.width() - COLOR_PANEL_PADDING * 2, COLOR_ACTION_HEIGHT);
        }

        return new DrawerLayout(drawer, title, moduleSection, prevBtn, nextBtn, moduleSelectorLabel, editToggle, moduleInventoryToggle, craftingToggle, disableToggleBtn,
            upgradeSection, upgradeLabel, upgradeSlots, multiSelectToggle, mergeToggle, splitToggle, undoBtn, redoBtn,
            colorSection, colorPalette, colorPresets, colorSliders, colorCustomAction, colorResetAction,
            layoutSection, layoutPresets, presetsSection, savedCustomLayoutSlots, saveCustomLayout, loadCustomLayout, appearanceSection, themeButtons,
            menuColorToggle, menuColorPanel, menuColorPresets, menuColorSliders, menuColorAction);
    }

    public static ModuleBounds drawerModuleInventoryToggleBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).moduleInventoryToggle();
    }

    public static ModuleBounds drawerMultiSelectToggleBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).multiSelectToggle();
    }

    public static ModuleBounds drawerMergeToggleBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).mergeToggle();
    }

    public static ModuleBounds drawerSplitToggleBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).splitToggle();
    }

    public static ModuleBounds drawerCraftingToggleBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).craftingToggle();
    }

    public static ModuleBounds controlDrawerBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).drawer();
    }

    /**
     * Handles a wheel step over the drawer. Returns false when the drawer is closed, collapsed or
     * has nothing to scroll, or when the cursor is outside it; otherwise returns what
     * ControlDrawerState.scrollDrawer reports.
     */
    public static boolean scrollControlDrawer(AbstractContainerScreen<?> screen, double mouseX, double mouseY, double amount) {
        if (!ControlDrawerState.isOpen() || !ControlDrawerState.isMenuBodyExpanded() || ControlDrawerState.maxScroll() <= 0) {
            return false;
        }

        var accessor = (AbstractContainerScreenAccessor) screen;
        int localX = (int) mouseX - accessor.extraenvanter$getLeftPos();
        int localY = (int) mouseY - accessor.extraenvanter$getTopPos();

        ModuleBounds drawer = controlDrawerBounds(screen);
        if (drawer.contains(localX, localY)) {
            return ControlDrawerState.scrollDrawer(amount);
        }

        return false;
    }

    /**
     * A 3 px strip along the drawer's left edge at full height; the right handle mirrors it on the
     * other edge.
     */
    public static ModuleBounds drawerLeftResizeHandleBounds(AbstractContainerScreen<?> screen) {
        ModuleBounds drawer = controlDrawerBounds(screen);
        return new ModuleBounds(drawer.x(), drawer.y(), 3, drawer.height());
    }

    public static ModuleBounds drawerRightResizeHandleBounds(AbstractContainerScreen<?> screen) {
        ModuleBounds drawer = controlDrawerBounds(screen);
        return new ModuleBounds(drawer.x() + drawer.width() - 3, drawer.y(), 3, drawer.height());
    }

    /**
     * True when the drawer rectangle overlaps the container image. With leftPos 100 the drawer
     * sits at local x -96, so a 132 px drawer reaches x 36 and covers part of the image.
     */
    public static boolean isDrawerModal(AbstractContainerScreen<?> screen) {
        ModuleBounds drawer = controlDrawerBounds(screen);
        var accessor = (AbstractContainerScreenAccessor) screen;

        ModuleBounds imageBounds = new ModuleBounds(0, 0, accessor.extraenvanter$getImageWidth(), accessor.extraenvanter$getImageHeight());
        return drawer.intersects(imageBounds);
    }

    public static ModuleBounds drawerTitleBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).title();
    }

    /**
     * A 7 px square at the right end of the section label, 1 px below its top. Labels with no
     * width, as in the collapsed drawer, give HIDDEN_BOUNDS.
     */
    public static ModuleBounds drawerSectionInfoBounds(AbstractContainerScreen<?> screen, DrawerSection section) {
        ModuleBounds label = drawerSectionLabelBounds(screen, section);
        if (label.width() <= 0) return HIDDEN_BOUNDS;
        return new ModuleBounds(label.x() + label.width() - DRAWER_INFO_ICON_SIZE, label.y() + 1, DRAWER_INFO_ICON_SIZE, DRAWER_INFO_ICON_SIZE);
    }

    /**
     * A row counts as visible only when it lies wholly inside the scroll viewport; rows clipped at
     * either end are treated as hidden, and zero-width rows are never visible.
     */
    public static boolean isDrawerRowVisible(AbstractContainerScreen<?> screen, ModuleBounds bounds) {
        if (bounds.width() <= 0) return false;
        ModuleBounds drawer = controlDrawerBounds(screen);
        int viewportTop = drawer.y() + DRAWER_SCROLL_VIEWPORT_TOP_OFFSET;
        int viewportBottom = drawer.y() + drawer.height() - DRAWER_SCROLL_BOTTOM_PADDING;
        return bounds.y() >= viewportTop && bounds.y() + bounds.height() <= viewportBottom;
    }

    public static ModuleBounds drawerSectionLabelBounds(AbstractContainerScreen<?> screen, DrawerSection section) {
        DrawerLayout layout = drawerLayout(screen);
        return switch (section) {
            case MODULE -> layout.moduleSection();
            case MODULE_COLOR -> layout.colorSection();
            case LAYOUT -> layout.layoutSection();
            case PRESETS -> layout.presetsSection();
            case APPEARANCE -> layout.appearanceSection();
            case UPGRADES -> layout.upgradeSection();
        };
    }

    public static ModuleBounds previousModuleButtonBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).previousModuleBtn();
    }

    public static ModuleBounds nextModuleButtonBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).nextModuleBtn();
    }

    public static ModuleBounds moduleSelectorLabelBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).moduleSelectorLabel();
    }

    public static ModuleBounds drawerEditToggleBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).editToggle();
    }

    public static ModuleBounds drawerDisableToggleBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).disableToggleBtn();
    }

    public static ModuleBounds historyUndoBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).undoBtn();
    }

    public static ModuleBounds historyRedoBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).redoBtn();
    }

    public static ModuleBounds layoutPresetBounds(AbstractContainerScreen<?> screen, LayoutPreset preset) {
        if (preset == LayoutPreset.RESET) return HIDDEN_BOUNDS;
        return drawerLayout(screen).layoutPresets()[preset.ordinal()];
    }

    /**
     * Returns the first non-RESET preset whose button contains the point, or empty.
     */
    public static Optional<LayoutPreset> layoutPresetAt(AbstractContainerScreen<?> screen, int localX, int localY) {
        for (LayoutPreset preset : LayoutPreset.values()) {
            if (preset == LayoutPreset.RESET) continue;
            if (layoutPresetBounds(screen, preset).contains(localX, localY)) return Optional.of(preset);
        }
        return Optional.empty();
    }

    public static ModuleBounds saveCustomLayoutBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).saveCustomLayout();
    }

    public static ModuleBounds loadCustomLayoutBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).loadCustomLayout();
    }

    public static ModuleBounds themeButtonBounds(AbstractContainerScreen<?> screen, PersonalSettingsData.Theme theme) {
        return drawerLayout(screen).themeButtons()[theme.ordinal()];
    }
    /**
     * Out-of-range slot numbers return HIDDEN_BOUNDS instead of indexing the array.
     */
    public static ModuleBounds savedCustomLayoutSlotBounds(AbstractContainerScreen<?> screen, int slot) {
        if (slot < 0 || slot >= LayoutData.CUSTOM_LAYOUT_SLOT_COUNT) {
            return HIDDEN_BOUNDS;
        }
        return drawerLayout(screen).savedCustomLayoutSlots()[slot];
    }

    public static ModuleBounds menuColorToggleBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).menuColorToggle();
    }

    public static ModuleBounds menuColorPanelBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).menuColorPanel();
    }

    public static int menuColorPresetCount() {
        return COLOR_PRESETS.length;
    }

    /**
     * Menu colors draw from the same preset table as module colors.
     */
    public static int menuColorPreset(int presetIndex) {
        return colorPreset(presetIndex);
    }

    public static ModuleBounds menuColorPresetBounds(AbstractContainerScreen<?> screen, int presetIndex) {
        if (presetIndex < 0 || presetIndex >= COLOR_PRESETS.length) return HIDDEN_BOUNDS;
        return drawerLayout(screen).menuColorPresets()[presetIndex];
    }

    /**
     * Presets respond only while the menu color panel is open in preset mode and sliders only in
     * custom mode, so the two hit tests never both match.
     */
    public static Optional<Integer> menuColorPresetAt(AbstractContainerScreen<?> screen, int localX, int localY) {
        if (!ControlDrawerState.isMenuColorOpen() || ControlDrawerState.isCustomMenuColorMode()) return Optional.empty();
        for (int index = 0; index < COLOR_PRESETS.length; index++) {
            if (menuColorPresetBounds(screen, index).contains(localX, localY)) return Optional.of(index);
        }
        return Optional.empty();
    }

    public static ModuleBounds menuColorSliderBounds(AbstractContainerScreen<?> screen, int channel) {
        if (channel < 0 || channel >= 3) return HIDDEN_BOUNDS;
        return drawerLayout(screen).menuColorSliders()[channel];
    }

    public static Optional<Integer> menuColorSliderAt(AbstractContainerScreen<?> screen, int localX, int localY) {
        if (!ControlDrawerState.isMenuColorOpen() || !ControlDrawerState.isCustomMenuColorMode()) return Optional.empty();
        for (int channel = 0; channel < 3; channel++) {
            if (menuColorSliderBounds(screen, channel).contains(localX, localY)) return Optional.of(channel);
        }
        return Optional.empty();
    }

    public static ModuleBounds menuColorActionBounds(AbstractContainerScreen<?> screen, MenuColorAction action) {
        return drawerLayout(screen).menuColorAction();
    }

    /**
     * One button toggles the mode: in custom mode it reports PRESETS, otherwise CUSTOM.
     */
    public static Optional<MenuColorAction> menuColorActionAt(AbstractContainerScreen<?> screen, int localX, int localY) {
        if (!ControlDrawerState.isMenuColorOpen()) return Optional.empty();
        MenuColorAction action = ControlDrawerState.isCustomMenuColorMode() ? MenuColorAction.PRESETS : MenuColorAction.CUSTOM;
        return menuColorActionBounds(screen, action).contains(localX, localY) ? Optional.of(action) : Optional.empty();
    }

    /**
     * Maps a cursor x to a channel value from 0 to 255 by the fraction along the slider, clamped
     * at both ends and rounded. Slider at x 10 with width 100: localX 60 gives 0.5 * 255 = 127.5,
     * rounded to 128; any x left of the slider gives 0 and any x at or past its right end 255.
     */
    public static int menuColorChannelValueFromLocalX(AbstractContainerScreen<?> screen, int localX, int channel) {
        ModuleBounds bounds = menuColorSliderBounds(screen, channel);
        double fraction = (double) (localX - bounds.x()) / bounds.width();
        return (int) Math.round(Math.max(0.0, Math.min(1.0, fraction)) * 255.0);
    }

    /**
     * Resolves all module positions from the layout through LayoutValidator on each call, then
     * picks this module's; with no layout every module gets its default position.
     */
    public static LayoutData.ModulePosition resolvePosition(BeltBackedContainer container, int moduleIndex) {
        Map<Integer, LayoutData.ModulePosition> resolved = container.layout().map(layout -> resolvedPositions(container, layout)).orElse(Map.of());
        return resolvePosition(moduleIndex, resolved);
    }

    /**
     * While edit mode drags this module over a valid target, its position reads as the drag
     * candidate, so panel placement and the fingerprint follow the drag.
     */
    private static LayoutData.ModulePosition resolvePosition(int moduleIndex, Map<Integer, LayoutData.ModulePosition> resolved) {
        if (EditModeState.isActive()
            && EditModeState.isDragging()
            && EditModeState.draggingModuleIndex() == moduleIndex
            && EditModeState.candidateValid()) {
            return new LayoutData.ModulePosition(EditModeState.candidateEdge(), EditModeState.candidateColumn(), EditModeState.candidateRow());
        }

        return resolved.getOrDefault(moduleIndex, defaultPosition(moduleIndex));
    }

    private static Map<Integer, LayoutData.ModulePosition> resolvedPositions(BeltBackedContainer container, LayoutData layout) {
        return LayoutValidator.resolvePositions(layout, container.effectiveModuleCount());
    }

    /**
     * Any edge other than LEFT maps to LEFT.
     */
    private static LayoutData.Edge oppositeEdge(LayoutData.Edge edge) {
        return edge == LayoutData.Edge.LEFT ? LayoutData.Edge.RIGHT : LayoutData.Edge.LEFT;
    }

    /**
     * The layout's explicit color for this index, otherwise the theme base color, which is also
     * used when there is no layout.
     */
    public static int moduleColor(BeltBackedContainer container, int moduleIndex) {
        return container.layout()
            .filter(layout -> layout.hasExplicitColor(moduleIndex))
            .map(layout -> layout.colorFor(moduleIndex))
            .orElseGet(ModuleLayoutManager::themeBaseColor);
    }

    /**
     * Falls back in order: the crafting panel's own explicit color, module 0's explicit color,
     * then the theme base color.
     */
    public static int craftingPanelColor(BeltBackedContainer container) {
        return container.layout()
            .map(layout -> {
                if (layout.hasExplicitCraftingPanelColor()) return layout.craftingPanelColor();
                if (layout.hasExplicitColor(0)) {
                    return layout.colorFor(0);
                }
                return themeBaseColor();
            })
            .orElseGet(ModuleLayoutManager::themeBaseColor);
    }

    /**
     * The GRAY theme takes the personal menu color; every other theme uses
     * LayoutData.DEFAULT_COLOR.
     */
    private static int themeBaseColor() {
        return ClientPersonalSettings.theme() == PersonalSettingsData.Theme.GRAY
            ? ClientPersonalSettings.menuColor()
            : LayoutData.DEFAULT_COLOR;
    }

    private static LayoutData.ModulePosition defaultPosition(int moduleIndex) {
        return LayoutValidator.defaultPosition(moduleIndex);
    }

    /**
     * Centers three rows (3 * 60 + 2 * 2 = 184 px) on the image height and steps down 62 per row.
     * floorDiv rounds toward negative infinity: image height 165 gives floorDiv(-19, 2) = -10
     * rather than -9, so row 0 starts 10 px above the image and row 1 at 52.
     */
    private static int panelY(AbstractContainerScreen<?> screen, int row) {
        int imageHeight = ((AbstractContainerScreenAccessor) screen).extraenvanter$getImageHeight();
        int occupiedHeight = MODULE_PANEL_SIZE * 3 + MODULE_VERTICAL_GAP * 2;
        return Math.floorDiv(imageHeight - occupiedHeight, 2) + row * MODULE_VERTICAL_STEP;
    }

    /**
     * Modules that were not placed come back as HIDDEN_BOUNDS; hasPanel tells them apart.
     */
    public static ModuleBounds panelBounds(AbstractContainerScreen<?> screen, BeltBackedContainer container, int moduleIndex) {
        return panelSnapshot(screen, container).getOrDefault(moduleIndex, HIDDEN_BOUNDS);
    }

    public static boolean hasPanel(AbstractContainerScreen<?> screen, BeltBackedContainer container, int moduleIndex) {
        return panelSnapshot(screen, container).containsKey(moduleIndex);
    }

    /**
     * Returns whatever panel map is cached for the screen without comparing fingerprints;
     * runtimeLayout runs here only when the screen has no entry yet. Newer maps are stored when
     * applyLayout or another caller invokes runtimeLayout.
     */
    public static Map<Integer, ModuleBounds> panelSnapshot(AbstractContainerScreen<?> screen, BeltBackedContainer container) {
        RuntimeLayout cached = RUNTIME_LAYOUTS.get(screen);
        return cached != null ? cached.panels() : runtimeLayout(screen, container).panels();
    }

    /**
     * The left half of the image snaps to LEFT and the right half, including the middle pixel
     * after integer division, to RIGHT.
     */
    public static LayoutData.Edge nearestEdge(AbstractContainerScreen<?> screen, int localX) {
        int imageWidth = ((AbstractContainerScreenAccessor) screen).extraenvanter$getImageWidth();
        return localX < imageWidth / 2 ? LayoutData.Edge.LEFT : LayoutData.Edge.RIGHT;
    }

    /**
     * Rounds the distance from row 0's top to the nearest 62 px step and clamps it to rows 0 to 2.
     * With row 0 at -9, localY 40 gives 49 / 62 ≈ 0.79, which rounds to row 1.
     */
    public static int nearestRow(AbstractContainerScreen<?> screen, int localY) {
        int row = Math.round((localY - panelY(screen, 0)) / (float) MODULE_VERTICAL_STEP);
        return Math.max(0, Math.min(2, row));
    }

    /**
     * Turns the distance beyond the image edge on the chosen side, less half a step (31 px), into
     * 62 px steps, rounded and clamped to columns 0 and 1. On the left, localX -100 gives 69 / 62
     * ≈ 1.1, column 1, and localX -40 gives 9 / 62, column 0.
     */
    public static int nearestColumn(AbstractContainerScreen<?> screen, LayoutData.Edge edge, int localX) {
        int imageWidth = ((AbstractContainerScreenAccessor) screen).extraenvanter$getImageWidth();
        int step = MODULE_PANEL_SIZE + MODULE_PANEL_GAP;
        float distanceFromInnerCenter = edge == LayoutData.Edge.LEFT ? -localX - step / 2.0f : localX - imageWidth - step / 2.0f;
        return Math.max(0, Math.min(1, Math.round(distanceFromInnerCenter / step)));
    }

    /**
     * Grid cell rectangle at full panel size, built from the same x and y formulas
     * findSafePanelBounds uses.
     */
    public static ModuleBounds boundsFor(AbstractContainerScreen<?> screen, LayoutData.Edge edge, int column, int row) {
        return new ModuleBounds(
            safePanelX(screen, edge, column),
            panelY(screen, row),
            MODULE_PANEL_SIZE, MODULE_PANEL_SIZE
        );
    }

    /**
     * Reuses the cached panels while the fingerprint is equal. Otherwise a large storage screen
     * without custom placement gets the left-side storage stack, and any other screen gets grid or
     * custom placement. The reserved list includes the open drawer, so panels avoid it.
     */
    private static RuntimeLayout runtimeLayout(AbstractContainerScreen<?> screen, BeltBackedContainer container) {
        List<ModuleBounds> reserved = reservedWidgetBounds(screen);
        LayoutFingerprint fingerprint = layoutFingerprint(screen, container, reserved);
        RuntimeLayout cached = RUNTIME_LAYOUTS.get(screen);
        if (cached != null && cached.fingerprint().equals(fingerprint)) return cached;

        boolean customPlacement = container.layout().map(LayoutData::isCustomPlacementEnabled).orElse(false);
        Map<Integer, ModuleBounds> panels = isLargeStorageScreen(screen) && !customPlacement
            ? storageScreenPanels(screen, container, reserved)
            : resolveGenericPanels(screen, container, reserved);
        RuntimeLayout resolved = new RuntimeLayout(fingerprint, Map.copyOf(panels));
        RUNTIME_LAYOUTS.put(screen, resolved);
        return resolved;
    }

    /**
     * Places modules in index order, each at its grid position or the next free cell, and adds
     * every placed panel to the obstacles, so a lower index wins a contested cell. Disabled
     * modules and merged members without their own panel are skipped; a module with no free cell
     * is left out of the map and reads as hidden.
     */
    private static Map<Integer, ModuleBounds> resolveGenericPanels(
        AbstractContainerScreen<?> screen,
        BeltBackedContainer container,
        List<ModuleBounds> reserved
    ) {
        LayoutData layout = container.layout().orElse(null);
        if (layout != null && layout.isCustomPlacementEnabled()) {
            return resolveCustomPanels(screen, container, layout, reserved);
        }
        int moduleCount = container.effectiveModuleCount();
        Map<Integer, ModuleBounds> panels = new HashMap<>();
        List<ModuleBounds> occupied = new ArrayList<>(reserved);
        occupied.add(inventoryLocalBounds(screen));

        Map<Integer, LayoutData.ModulePosition> resolved = layout != null
            ? resolvedPositions(container, layout)
            : Map.of();

        for (int moduleIndex = 0; moduleIndex < moduleCount; moduleIndex++) {
            if (EditModeState.isModuleDisabled(moduleIndex)) continue;
            // Gorevsiz (MERGED) modul kendi panelini cizmez
            if (!MergeGeometry.hasOwnPanel(layout, moduleIndex)) continue;
            ModuleBounds bounds = findSafePanelBounds(screen,
                    resolvePosition(moduleIndex, resolved), occupied,
                    MergeGeometry.footprintWidth(layout, moduleIndex),
                    MergeGeometry.footprintHeight(layout, moduleIndex));
            if (bounds == null) continue;
            panels.put(moduleIndex, bounds);
            occupied.add(bounds);
        }
        return panels;
    }

    /**
     * The saved pixel position, or the grid cell's origin when none is saved, is used if it is on
     * screen and free; otherwise a grid search starts from the module's grid position. Footprints
     * come from MergeGeometry, so merged panels keep their size.
     */
    private static Map<Integer, ModuleBounds> resolveCustomPanels(
        AbstractContainerScreen<?> screen,
        BeltBackedContainer container,
        LayoutData layout,
        List<ModuleBounds> reserved
    ) {
        List<ModuleBounds> occupied = new ArrayList<>(reserved);
        occupied.add(inventoryLocalBounds(screen));
        Map<Integer, ModuleBounds> panels = new HashMap<>();
        Map<Integer, LayoutData.ModulePosition> resolved = resolvedPositions(container, layout);
        for (int moduleIndex = 0; moduleIndex < container.effectiveModuleCount(); moduleIndex++) {
            if (EditModeState.isModuleDisabled(moduleIndex)) continue;
            if (!MergeGeometry.hasOwnPanel(layout, moduleIndex)) continue;
            int panelWidth = MergeGeometry.footprintWidth(layout, moduleIndex);
            int panelHeight = MergeGeometry.footprintHeight(layout, moduleIndex);
            LayoutData.ModulePosition gridPosition = resolvePosition(moduleIndex, resolved);
            ModuleBounds gridAnchor = boundsFor(screen, gridPosition.edge(), gridPosition.column(), gridPosition.row());
            ModuleBounds gridFallback = new ModuleBounds(gridAnchor.x(), gridAnchor.y(), panelWidth, panelHeight);
            ModuleBounds preferred = layout.customPositionFor(moduleIndex)
                .map(position -> new ModuleBounds(position.x(), position.y(), panelWidth, panelHeight))
                .orElse(gridFallback);
            ModuleBounds bounds = isSafePanelBounds(screen, preferred, occupied)
                ? preferred
                : findSafePanelBounds(screen, gridPosition, occupied, panelWidth, panelHeight);
            if (bounds == null) continue;
            panels.put(moduleIndex, bounds);
            occupied.add(bounds);
        }
        return panels;
    }

    /**
     * Turns the current placement into pixel positions for every module. Merged members take their
     * leader's origin; other panels are kept if they clear all obstacles so far or are searched
     * again. If any module cannot be placed the whole snapshot is empty. LinkedHashMap keeps index
     * order.
     */
    public static Optional<Map<Integer, LayoutData.PixelPosition>> customLayoutSnapshot(AbstractContainerScreen<?> screen, BeltBackedContainer container) {
        Map<Integer, ModuleBounds> panels = runtimeLayout(screen, container).panels();
        List<ModuleBounds> occupied = new ArrayList<>(reservedWidgetBounds(screen));
        occupied.add(inventoryLocalBounds(screen));
        // The saved crafting panel rectangle joins the obstacles, so snapshot positions stay clear
        // of it.
        container.layout().flatMap(LayoutData::craftingPanelPosition)
            .map(craftingPosition -> new ModuleBounds(
                craftingPosition.x(), craftingPosition.y(),
                LayoutValidator.CRAFTING_PANEL_WIDTH,
                LayoutValidator.CRAFTING_PANEL_HEIGHT))
            .ifPresent(occupied::add);
        Map<Integer, LayoutData.PixelPosition> snapshot = new LinkedHashMap<>();
        Map<Integer, LayoutData.ModulePosition> resolved = container.layout()
            .map(layout -> resolvedPositions(container, layout))
            .orElse(Map.of());
        LayoutData snapshotLayout = container.layout().orElse(null);
        for (int moduleIndex = 0; moduleIndex < container.effectiveModuleCount(); moduleIndex++) {
            // A merged member whose leader has no panel falls through and is placed like an
            // ordinary module.
            if (!MergeGeometry.hasOwnPanel(snapshotLayout, moduleIndex)) {
                ModuleBounds leaderPanel = panels.get(MergeGeometry.panelOwnerOf(snapshotLayout, moduleIndex));
                if (leaderPanel != null) {
                    snapshot.put(moduleIndex, new LayoutData.PixelPosition(leaderPanel.x(), leaderPanel.y()));
                    continue;
                }
            }
            ModuleBounds panel = panels.get(moduleIndex);
            LayoutData.ModulePosition position = resolvePosition(moduleIndex, resolved);
            // A panel is searched again if it overlaps anything placed so far, including panels
            // already added to this snapshot.
            if (panel == null || !doesNotIntersect(panel, occupied)) {
                panel = findSafePanelBounds(screen, position, occupied,
                        MergeGeometry.footprintWidth(snapshotLayout, moduleIndex),
                        MergeGeometry.footprintHeight(snapshotLayout, moduleIndex));
            }
            if (panel == null) return Optional.empty();
            snapshot.put(moduleIndex, new LayoutData.PixelPosition(panel.x(), panel.y()));
            occupied.add(panel);
        }
        return Optional.of(snapshot);
    }

    private static ModuleBounds inventoryLocalBounds(AbstractContainerScreen<?> screen) {
        AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) screen;
        return new ModuleBounds(0, 0, accessor.extraenvanter$getImageWidth(), accessor.extraenvanter$getImageHeight());
    }

    private static boolean doesNotIntersect(ModuleBounds candidate, List<ModuleBounds> blocked) {
        for (ModuleBounds bounds : blocked) if (candidate.intersects(bounds)) return false;
        return true;
    }

    /**
     * A non-inventory screen counts as large storage when, ignoring this mod's slots, it has at
     * least 36 player inventory slots and 9 other slots; a menu with 27 container slots and the 36
     * player slots qualifies.
     */
    private static boolean isLargeStorageScreen(AbstractContainerScreen<?> screen) {
        if (screen instanceof InventoryScreen) return false;
        int playerSlots = 0;
        int storageSlots = 0;
        for (net.minecraft.world.inventory.Slot slot : screen.getMenu().slots) {
            if (isInventoryPlusOwnedSlot(slot)) continue;
            if (slot.container instanceof Inventory) playerSlots++; else storageSlots++;
        }
        return playerSlots >= 36 && storageSlots >= 9;
    }

    /**
     * Stacks fixed 60 px panels in one or two columns left of the image, beyond leftClearance plus
     * an 8 px lane. Column is index % columns and row index / columns, so a disabled module leaves
     * its cell empty. A candidate that is off screen or blocked is dropped without searching
     * elsewhere.
     */
    private static Map<Integer, ModuleBounds> storageScreenPanels(
        AbstractContainerScreen<?> screen,
        BeltBackedContainer container,
        List<ModuleBounds> reserved
    ) {
        AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) screen;
        int moduleCount = container.effectiveModuleCount();
        int step = MODULE_PANEL_SIZE + MODULE_PANEL_GAP;
        int leftClearance = Math.max(leftExteriorFootprint(screen), storageCompatibilityClearance(screen));
        int laneGap = 8;
        int columns = STORAGE_PANEL_COLUMNS;
        // Two columns need leftPos of at least clearance + 8 + 60 + 62; with no clearance that is
        // 130, and column 0 then sits at x -68 and column 1 at -130.
        if (accessor.extraenvanter$getLeftPos() < leftClearance + laneGap + MODULE_PANEL_SIZE + step) columns = 1;
        int startY = 0;
        List<ModuleBounds> occupied = new ArrayList<>();
        for (ModuleBounds bounds : reserved) {
            // Only reserved rectangles lying wholly left of the image and not docked against its
            // left edge become obstacles; the image itself is not added here.
            if (bounds.x() < 0 && bounds.x() + bounds.width() <= 0 && !isStorageLeftDock(bounds)) occupied.add(bounds);
        }
        Map<Integer, ModuleBounds> panels = new HashMap<>();
        LayoutData layout = container.layout().orElse(null);
        for (int moduleIndex = 0; moduleIndex < moduleCount; moduleIndex++) {
            if (EditModeState.isModuleDisabled(moduleIndex)) continue;
            int column = moduleIndex % columns;
            int row = moduleIndex / columns;
            ModuleBounds candidate = new ModuleBounds(
                -leftClearance - laneGap - MODULE_PANEL_SIZE - column * step,
                startY + row * step,
                MODULE_PANEL_SIZE, MODULE_PANEL_SIZE
            );
            if (!isSafePanelBounds(screen, candidate, occupied)) continue;
            panels.put(moduleIndex, candidate);
            occupied.add(candidate);
        }
        return panels;
    }

    /**
     * Adds 44 px of clearance for screen classes whose lowercased fully qualified name contains
     * "sophisticated"; other screens get 0.
     */
    private static int storageCompatibilityClearance(AbstractContainerScreen<?> screen) {
        String className = screen.getClass().getName().toLowerCase(java.util.Locale.ROOT);
        return className.contains("sophisticated") ? 44 : 0;
    }

    /**
     * How far foreign content reaches left of the image: the largest -x among slots left of it,
     * and among reserved rectangles that start left of the image and end past x -2. The reserved
     * list includes the open drawer, so it counts when it reaches that far. A slot at x -30 gives
     * 30.
     */
    private static int leftExteriorFootprint(AbstractContainerScreen<?> screen) {
        int footprint = 0;
        for (net.minecraft.world.inventory.Slot slot : screen.getMenu().slots) {
            if (isInventoryPlusOwnedSlot(slot)) continue;
            if (slot.x >= 0) continue;
            footprint = Math.max(footprint, -slot.x);
        }
        for (ModuleBounds bounds : reservedWidgetBounds(screen)) {
            if (bounds.x() >= 0 || bounds.x() + bounds.width() <= -2) continue;
            footprint = Math.max(footprint, -bounds.x());
        }
        return footprint;
    }

    /**
     * Matches rectangles that start left of the image and reach past x -2, touching or crossing
     * its left edge. storageScreenPanels leaves them out of its obstacles.
     */
    private static boolean isStorageLeftDock(ModuleBounds bounds) {
        return bounds.x() < 0 && bounds.x() + bounds.width() > -2;
    }

    /**
     * Folds what panel placement depends on into two 31-based hashes. widgetHash covers reserved
     * rectangles and slots outside the image. positionHash covers the custom placement flag, each
     * module's resolved position (which follows an active drag), its custom position and disabled
     * flag, the crafting panel position and the merge groups.
     */
    private static LayoutFingerprint layoutFingerprint(
        AbstractContainerScreen<?> screen,
        BeltBackedContainer container,
        List<ModuleBounds> reserved
    ) {
        AbstractContainerScreenAccessor containerAccessor = (AbstractContainerScreenAccessor) screen;
        ScreenAccessor screenAccessor = (ScreenAccessor) screen;
        int widgetHash = 1;
        for (ModuleBounds bounds : reserved) widgetHash = 31 * widgetHash + bounds.hashCode();
        widgetHash = 31 * widgetHash + outsideForeignSlotHash(screen);
        int positionHash = 1;
        LayoutData layout = container.layout().orElse(null);
        positionHash = 31 * positionHash + (layout != null && layout.isCustomPlacementEnabled() ? 1 : 0);
        Map<Integer, LayoutData.ModulePosition> resolved = layout != null
            ? resolvedPositions(container, layout)
            : Map.of();
        for (int moduleIndex = 0; moduleIndex < container.effectiveModuleCount(); moduleIndex++) {
            positionHash = 31 * positionHash + resolvePosition(moduleIndex, resolved).hashCode();
            if (layout != null) {
                positionHash = 31 * positionHash + layout.customPositionFor(moduleIndex).hashCode();
                positionHash = 31 * positionHash + (EditModeState.isModuleDisabled(moduleIndex) ? 1 : 0);
            }
        }
        if (layout != null) {
            positionHash = 31 * positionHash + layout.craftingPanelPosition().hashCode();
            positionHash = 31 * positionHash + layout.mergeGroups().hashCode();
        }
        return new LayoutFingerprint(
            containerAccessor.extraenvanter$getLeftPos(), containerAccessor.extraenvanter$getTopPos(),
            screenAccessor.extraenvanter$getScreenWidth(), screenAccessor.extraenvanter$getScreenHeight(),
            containerAccessor.extraenvanter$getImageWidth(), containerAccessor.extraenvanter$getImageHeight(),
            widgetHash, positionHash, container.effectiveModuleCount()
        );
    }

    /**
     * Hashes positions of foreign slots outside the image. This mod's slots are skipped, so the
     * positions applyLayout writes into them do not feed back into the fingerprint.
     */
    private static int outsideForeignSlotHash(AbstractContainerScreen<?> screen) {
        AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) screen;
        int imageWidth = accessor.extraenvanter$getImageWidth();
        int imageHeight = accessor.extraenvanter$getImageHeight();
        int hash = 1;
        for (net.minecraft.world.inventory.Slot slot : screen.getMenu().slots) {
            if (isInventoryPlusOwnedSlot(slot)) continue;
            if (slot.x >= 0 && slot.x < imageWidth && slot.y >= 0 && slot.y < imageHeight) continue;
            hash = 31 * hash + slot.x;
            hash = 31 * hash + slot.y;
        }
        return hash;
    }

    /**
     * Default variant: the open drawer is included as an obstacle.
     */
    private static List<ModuleBounds> reservedWidgetBounds(AbstractContainerScreen<?> screen) {
        return reservedWidgetBounds(screen, true);
    }

    /**
     * Both variants are cached together. The key holds only positions, sizes, list lengths,
     * drawer/recipe-book flags and the open drawer's bounds, so a change that keeps all of these
     * equal reuses the cached lists.
     */
    private record ReservedWidgetsCache(int left, int top, int width, int height, int childrenCount, int renderablesCount, int slotsCount, boolean drawerOpen, boolean menuBodyExpanded, boolean recipeBookOpen, ModuleBounds drawer, List<ModuleBounds> withDrawer, List<ModuleBounds> withoutDrawer) {}
    private static final Map<AbstractContainerScreen<?>, ReservedWidgetsCache> RESERVED_WIDGETS_CACHE = new WeakHashMap<>();

    /**
     * Returns the cached lists while every key field is equal, else rebuilds both variants. The
     * drawer bounds are fetched before the comparison, so a drawer move or resize alone
     * invalidates the cache. With the drawer closed withDrawer is the same list as withoutDrawer.
     */
    private static List<ModuleBounds> reservedWidgetBounds(AbstractContainerScreen<?> screen, boolean includeControlDrawer) {
        AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) screen;
        ScreenAccessor screenAccessor = (ScreenAccessor) screen;
        int left = accessor.extraenvanter$getLeftPos();
        int top = accessor.extraenvanter$getTopPos();
        int width = screenAccessor.extraenvanter$getScreenWidth();
        int height = screenAccessor.extraenvanter$getScreenHeight();
        int childrenCount = screen.children().size();
        int renderablesCount = screenAccessor.extraenvanter$getRenderables().size();
        int slotsCount = screen.getMenu().slots.size();
        boolean drawerOpen = ControlDrawerState.isOpen();
        boolean menuBodyExpanded = ControlDrawerState.isMenuBodyExpanded();
        // The recipe book only counts on the player inventory screen.
        boolean recipeBookOpen = screen instanceof InventoryScreen && CreativeScreenGuard.isRecipeBookOpen();
        ModuleBounds drawer = drawerOpen ? controlDrawerBounds(screen) : null;

        ReservedWidgetsCache cached = RESERVED_WIDGETS_CACHE.get(screen);
        if (cached != null && cached.left() == left && cached.top() == top
            && cached.width() == width && cached.height() == height
            && cached.childrenCount() == childrenCount && cached.renderablesCount() == renderablesCount
            && cached.slotsCount() == slotsCount && cached.drawerOpen() == drawerOpen
            && cached.menuBodyExpanded() == menuBodyExpanded && cached.recipeBookOpen() == recipeBookOpen
            && Objects.equals(cached.drawer(), drawer)) {
            return includeControlDrawer ? cached.withDrawer() : cached.withoutDrawer();
        }

        List<ModuleBounds> baseReserved = computeRawReservedWidgetBounds(screen, left, top, accessor, screenAccessor);
        List<ModuleBounds> withoutDrawer = List.copyOf(baseReserved);
        List<ModuleBounds> withDrawer;
        if (drawerOpen) {
            List<ModuleBounds> with = new ArrayList<>(baseReserved);
            with.add(drawer);
            withDrawer = List.copyOf(with);
        } else {
            withDrawer = withoutDrawer;
        }

        RESERVED_WIDGETS_CACHE.put(screen, new ReservedWidgetsCache(
            left, top, width, height, childrenCount, renderablesCount, slotsCount,
            drawerOpen, menuBodyExpanded, recipeBookOpen, drawer, withDrawer, withoutDrawer
        ));
        return includeControlDrawer ? withDrawer : withoutDrawer;
    }

    /**
     * Collects obstacles in local coordinates: the recipe book strip, visible widgets, a
     * right-hand rail for third-party widgets and foreign slots outside the image.
     */
    private static List<ModuleBounds> computeRawReservedWidgetBounds(AbstractContainerScreen<?> screen, int left, int top, AbstractContainerScreenAccessor accessor, ScreenAccessor screenAccessor) {
        int imageTop = 0;
        ModuleBounds inventoryBounds = new ModuleBounds(
            0, imageTop, accessor.extraenvanter$getImageWidth(), accessor.extraenvanter$getImageHeight()
        );

        List<ModuleBounds> reserved = new ArrayList<>();

        int rightRailStart = Integer.MAX_VALUE;
        if (screen instanceof InventoryScreen && CreativeScreenGuard.isRecipeBookOpen()) {
            reserved.add(new ModuleBounds(
                -RECIPE_BOOK_WIDTH, 0, RECIPE_BOOK_WIDTH, imageTop + accessor.extraenvanter$getImageHeight()
            ));
        }

        // Children and renderables may hold the same objects; the identity set handles each
        // element once.
        Set<Object> externalElements = Collections.newSetFromMap(new IdentityHashMap<>());
        externalElements.addAll(screen.children());
        externalElements.addAll(screenAccessor.extraenvanter$getRenderables());
        for (Object child : externalElements) {
            Optional<ModuleBounds> externalBounds = externalListenerBounds(screen, child, left, top);
            if (externalBounds.isEmpty()) continue;
            ModuleBounds widgetBounds = externalBounds.get();
            boolean thirdParty = isThirdPartyListener(child);

            // Widgets whose classes are in net.minecraft or this mod's package are obstacles only
            // outside the image; third-party widgets always are. A third-party widget starting at
            // least 2 px right of the image can start the rail.
            if (thirdParty || !widgetBounds.intersects(inventoryBounds)) reserved.add(widgetBounds);
            if (thirdParty && widgetBounds.x() >= accessor.extraenvanter$getImageWidth() + 2) {
                rightRailStart = Math.min(rightRailStart, widgetBounds.x());
            }
        }

        // The rail runs from the leftmost such widget to the screen's right edge over the full
        // screen height. Screen width 427, leftPos 125 and a rail start at 200: local right edge
        // 302, rail width 102.
        if (rightRailStart != Integer.MAX_VALUE) {
            int localScreenRight = screenAccessor.extraenvanter$getScreenWidth() - left;
            int localScreenTop = -top;
            int railWidth = Math.max(0, localScreenRight - rightRailStart);
            if (railWidth > 0) {
                reserved.add(new ModuleBounds(
                    rightRailStart, localScreenTop, railWidth, screenAccessor.extraenvanter$getScreenHeight()
                ));
            }
        }

        // Foreign slots outside the image reserve 18×18, one pixel around the 16 px item area;
        // slots inside it are covered by the image rectangle.
        for (net.minecraft.world.inventory.Slot slot : screen.getMenu().slots) {
            if (isInventoryPlusOwnedSlot(slot)) {
                continue;
            }
            if (slot.x >= 0 && slot.x < accessor.extraenvanter$getImageWidth() && slot.y >= 0 && slot.y < accessor.extraenvanter$getImageHeight()) {
                continue;
            }
            reserved.add(new ModuleBounds(slot.x - 1, slot.y - 1, 18, 18));
        }

        return reserved;
    }

    /**
     * Counts as this mod's, after unwrapping creative wrappers: belt module, upgrade and crafting
     * upgrade slots, any ResultSlot and any slot backed by a CraftingContainer, so vanilla
     * crafting grid and result slots count too.
     */
    private static boolean isInventoryPlusOwnedSlot(net.minecraft.world.inventory.Slot rawSlot) {
        net.minecraft.world.inventory.Slot slot = unwrapSlot(rawSlot);
        return slot instanceof BeltModuleSlot
            || slot instanceof UpgradeSlot
            || slot instanceof CraftingUpgradeSlot
            || slot instanceof ResultSlot
            || slot.container instanceof CraftingContainer;
    }

    /**
     * Widgets report position and size directly and give empty when not visible. Other listeners
     * are read by reflection, trying each field name in order; a missing position or non-positive
     * width gives empty. Screen coordinates become local by subtracting the screen origin.
     */
    private static Optional<ModuleBounds> externalListenerBounds(AbstractContainerScreen<?> screen,
        Object listener, int screenLeft, int screenTop
    ) {
        if (listener instanceof AbstractWidget widget) {
            if (!widget.visible) return Optional.empty();
            return Optional.of(new ModuleBounds(
                widget.getX() - screenLeft, widget.getY() - screenTop,
                widget.getWidth(), widget.getHeight()));
        }
        if (!foreignListenerIsVisible(listener)) return Optional.empty();
        Integer left = reflectedInt(listener, "leftPos", "x", "left");
        Integer top = reflectedInt(listener, "topPos", "y", "top");
        Integer width = reflectedInt(listener, "width", "panelWidth", "WIDTH");
        Integer height = reflectedInt(listener, "height", "panelHeight", "HEIGHT");
        if (left == null || top == null || width == null || width <= 0) return Optional.empty();
        if (height == null && looksLikeExternalPanel(listener)) {
            // Bazı yan paneller yüksekliklerini saklamıyor; envanter görüntü yüksekliğini kullan.
            height = ((AbstractContainerScreenAccessor) screen).extraenvanter$getImageHeight();
        }
        if (height == null || height <= 0) return Optional.empty();
        return Optional.of(new ModuleBounds(left - screenLeft, top - screenTop, width, height));
    }

    private static boolean foreignListenerIsVisible(Object listener) {
        // Kapatilmis/autofade edilmis popup'larin modullerini stale bounds nedeniyle gizleme.
        Boolean visible = reflectedBoolean(listener, "visible");
        Boolean open = reflectedBoolean(listener, "open", "isOpen");
        // A missing or non-boolean field counts as visible or open; only an explicit false hides
        // the listener.
        return (visible == null || visible) && (open == null || open);
    }

    /**
     * Treats a listener as a side panel when its lowercased simple class name contains "gui",
     * "panel" or "overlay".
     */
    private static boolean looksLikeExternalPanel(Object listener) {
        String name = listener.getClass().getSimpleName().toLowerCase(java.util.Locale.ROOT);
        return name.contains("gui") || name.contains("panel") || name.contains("overlay");
    }

    /**
     * The first name whose field holds a Number wins; a field of another type is passed over for
     * the next name. Returns null when none matches.
     */
    private static Integer reflectedInt(Object instance, String... names) {
        for (String name : names) {
            Object value = reflectedField(instance, name);
            if (value instanceof Number number) return number.intValue();
        }
        return null;
    }

    private static Boolean reflectedBoolean(Object instance, String... names) {
        for (String name : names) {
            Object value = reflectedField(instance, name);
            if (value instanceof Boolean bool) return bool;
        }
        return null;
    }

    /**
     * Walks up the class hierarchy for a field declared with this name. The first declaration
     * found decides: if it cannot be made accessible or read, null is returned without looking
     * further up.
     */
    private static Object reflectedField(Object instance, String name) {
        Class<?> type = instance.getClass();
        while (type != null) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                if (!field.trySetAccessible()) return null;
                return field.get(instance);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (IllegalAccessException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Any class outside the net.minecraft. and com.elbeto.extraenvanter. packages counts as third
     * party.
     */
    private static boolean isThirdPartyListener(Object listener) {
        String className = listener.getClass().getName();
        return !className.startsWith("net.minecraft.")
            && !className.startsWith("com.elbeto.extraenvanter.");
    }

    private static ModuleBounds findSafePanelBounds(
        AbstractContainerScreen<?> screen,
        LayoutData.ModulePosition preferred,
        List<ModuleBounds> occupied
    ) {
        return findSafePanelBounds(screen, preferred, occupied, MODULE_PANEL_SIZE, MODULE_PANEL_SIZE);
    }

    /**
     * Tries the preferred edge, then the opposite one. Within an edge, columns start at the
     * preferred one and wrap modulo 4, so column 1 tries 1, 2, 3, 0; rows start at the preferred
     * row and wrap modulo LayoutValidator.ROW_COUNT. The first on-screen, unblocked candidate
     * wins; null means no cell fits.
     */
    private static ModuleBounds findSafePanelBounds(
        AbstractContainerScreen<?> screen,
        LayoutData.ModulePosition preferred,
        List<ModuleBounds> occupied,
        int panelWidth, int panelHeight
    ) {
        LayoutData.Edge[] edgeOrder = new LayoutData.Edge[] {
            preferred.edge(), oppositeEdge(preferred.edge())
        };
        for (LayoutData.Edge edge : edgeOrder) {
            for (int columnOffset = 0; columnOffset < MAX_SIDE_COLUMNS; columnOffset++) {
                int column = (preferred.column() + columnOffset) % MAX_SIDE_COLUMNS;
                for (int rowOffset = 0; rowOffset < LayoutValidator.ROW_COUNT; rowOffset++) {
                    int row = (preferred.row() + rowOffset) % LayoutValidator.ROW_COUNT;
                    ModuleBounds candidate = new ModuleBounds(
                        safePanelX(screen, edge, column),
                        panelY(screen, row),
                        panelWidth, panelHeight
                    );
                    if (isSafePanelBounds(screen, candidate, occupied)) return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Column 0 on the left spans -62 to -2, leaving a 2 px gap before the image; on the right it
     * starts at imageWidth + 2. Each further column moves 62 px outward.
     */
    private static int safePanelX(AbstractContainerScreen<?> screen, LayoutData.Edge edge, int column) {
        int imageWidth = ((AbstractContainerScreenAccessor) screen).extraenvanter$getImageWidth();
        int step = MODULE_PANEL_SIZE + MODULE_PANEL_GAP;
        return edge == LayoutData.Edge.LEFT
            ? -step - column * step
            : imageWidth + MODULE_PANEL_GAP + column * step;
    }

    /**
     * A candidate must lie wholly on screen and intersect nothing in occupied.
     */
    private static boolean isSafePanelBounds(
        AbstractContainerScreen<?> screen,
        ModuleBounds candidate, List<ModuleBounds> occupied
    ) {
        if (!fitsOnScreen(screen, candidate)) return false;
        for (ModuleBounds blocked : occupied) if (candidate.intersects(blocked)) return false;
        return true;
    }

    /**
     * Checked in absolute screen pixels with no margin, so a panel may touch the screen border.
     */
    private static boolean fitsOnScreen(AbstractContainerScreen<?> screen, ModuleBounds candidate) {
        AbstractContainerScreenAccessor containerAccessor = (AbstractContainerScreenAccessor) screen;
        ScreenAccessor screenAccessor = (ScreenAccessor) screen;
        int absoluteLeft = containerAccessor.extraenvanter$getLeftPos() + candidate.x();
        int absoluteTop = containerAccessor.extraenvanter$getTopPos() + candidate.y();
        return absoluteLeft >= 0
            && absoluteTop >= 0
            && absoluteLeft + candidate.width() <= screenAccessor.extraenvanter$getScreenWidth()
            && absoluteTop + candidate.height() <= screenAccessor.extraenvanter$getScreenHeight();
    }

    /**
     * Previews a grid move for the dragged module. If another module holds the target, the first
     * one found takes the mover's current cell. All modules are then placed in index order at
     * default panel size against the reserved widgets, and the mover's placement is returned, so
     * only lower-indexed modules can push it. Empty when the mover has no position or no cell.
     */
    public static Optional<ModuleBounds> previewBounds(
        AbstractContainerScreen<?> screen,
        BeltBackedContainer container,
        int movingModuleIndex,
        LayoutData.Edge edge, int column, int row
    ) {
        Map<Integer, LayoutData.ModulePosition> positions = new HashMap<>();
        Map<Integer, LayoutData.ModulePosition> resolved = container.layout()
            .map(layout -> resolvedPositions(container, layout))
            .orElse(Map.of());
        for (int moduleIndex = 0; moduleIndex < container.effectiveModuleCount(); moduleIndex++) {
            positions.put(moduleIndex, resolvePosition(moduleIndex, resolved));
        }
        LayoutData.ModulePosition current = positions.get(movingModuleIndex);
        if (current == null) return Optional.empty();
        LayoutData.ModulePosition target = new LayoutData.ModulePosition(edge, column, row);
        for (Map.Entry<Integer, LayoutData.ModulePosition> entry : positions.entrySet()) {
            if (entry.getKey() != movingModuleIndex && entry.getValue().equals(target)) {
                entry.setValue(current);
                break;
            }
        }
        positions.put(movingModuleIndex, target);

        List<ModuleBounds> occupied = new ArrayList<>(reservedWidgetBounds(screen));
        for (int moduleIndex = 0; moduleIndex < container.effectiveModuleCount(); moduleIndex++) {
            LayoutData.ModulePosition preferred = positions.get(moduleIndex);
            ModuleBounds bounds = findSafePanelBounds(screen, preferred, occupied);
            if (bounds == null) {
                if (moduleIndex == movingModuleIndex) return Optional.empty();
                continue;
            }
            if (moduleIndex == movingModuleIndex) return Optional.of(bounds);
            occupied.add(bounds);
        }
        return Optional.empty();
    }

    public static boolean isCustomPlacementEnabled(BeltBackedContainer container) {
        return container.layout().map(LayoutData::isCustomPlacementEnabled).orElse(false);
    }

    /**
     * Free pixel placement preview. An overlap with another module's current panel fails at once;
     * the mover's own panel is left out, so it may overlap where it was. The candidate must then
     * be on screen and clear of reserved widgets, the image, other panels and a visible crafting
     * panel.
     */
    public static Optional<ModuleBounds> customModulePreviewBounds(
        AbstractContainerScreen<?> screen, BeltBackedContainer container,
        int movingModuleIndex, int x, int y
    ) {
        if (!isCustomPlacementEnabled(container)
            || movingModuleIndex < 0
            || movingModuleIndex >= container.effectiveModuleCount()) {
            return Optional.empty();
        }
        LayoutData movingLayout = container.layout().orElse(null);
        ModuleBounds candidate = new ModuleBounds(
            x, y,
            MergeGeometry.footprintWidth(movingLayout, movingModuleIndex),
            MergeGeometry.footprintHeight(movingLayout, movingModuleIndex)
        );
        List<ModuleBounds> occupied = new ArrayList<>(reservedWidgetBounds(screen));
        occupied.add(inventoryLocalBounds(screen));
        RuntimeLayout layout = runtimeLayout(screen, container);
        for (Map.Entry<Integer, ModuleBounds> entry : layout.panels().entrySet()) {
            if (entry.getKey() == movingModuleIndex) continue;
            ModuleBounds other = entry.getValue();
            if (LayoutValidator.rectanglesOverlap(
                candidate.x(), candidate.y(), candidate.width(), candidate.height(),
                other.x(), other.y(), other.width(), other.height()
            )) return Optional.empty();
            occupied.add(other);
        }
        // Crafting paneli: bounds varsa (grid acik) cikisa carpismali, yoksa atlanir
        ModuleBounds crafting = craftingPanelBounds(screen);
        if (crafting.width() > 0 && crafting.height() > 0) occupied.add(crafting);
        return isSafePanelBounds(screen, candidate, occupied) ? Optional.of(candidate) : Optional.empty();
    }

    /**
     * Validates moving several panels at once, the crafting panel under CRAFTING_PANEL_INDEX.
     * Panels outside the group, and the crafting panel unless it moves, are obstacles; unplaced
     * modules add HIDDEN_BOUNDS, which blocks no on-screen candidate. Each candidate must be safe
     * and clear of earlier candidates. Empty input or an index outside 0 to CRAFTING_PANEL_INDEX
     * fails.
     */
    public static boolean isCustomGroupPreviewValid(
        AbstractContainerScreen<?> screen, BeltBackedContainer container,
        Map<Integer, LayoutData.PixelPosition> candidates
    ) {
        if (candidates.isEmpty()) return false;
        List<ModuleBounds> occupied = new ArrayList<>(reservedWidgetBounds(screen));
        occupied.add(inventoryLocalBounds(screen));
        for (int moduleIndex = 0; moduleIndex < container.effectiveModuleCount(); moduleIndex++) {
            if (!candidates.containsKey(moduleIndex)) {
                occupied.add(panelBounds(screen, container, moduleIndex));
            }
        }
        if (!candidates.containsKey(LayoutData.CRAFTING_PANEL_INDEX)) {
            ModuleBounds crafting = craftingPanelBounds(screen);
            if (crafting.width() > 0 && crafting.height() > 0) occupied.add(crafting);
        }
        LayoutData movingLayout = container.layout().orElse(null);
        List<ModuleBounds> moving = new ArrayList<>();
        for (Map.Entry<Integer, LayoutData.PixelPosition> entry : candidates.entrySet()) {
            int index = entry.getKey();
            if (index < 0 || index > LayoutData.CRAFTING_PANEL_INDEX) return false;
            LayoutData.PixelPosition position = entry.getValue();
            ModuleBounds bounds = index == LayoutData.CRAFTING_PANEL_INDEX
                ? new ModuleBounds(position.x(), position.y(),
                    LayoutValidator.CRAFTING_PANEL_WIDTH,
                    LayoutValidator.CRAFTING_PANEL_HEIGHT)
                : new ModuleBounds(position.x(), position.y(),
                    MergeGeometry.footprintWidth(movingLayout, index),
                    MergeGeometry.footprintHeight(movingLayout, index));
            if (!isSafePanelBounds(screen, bounds, occupied)
                || moving.stream().anyMatch(bounds::intersects)) return false;
            moving.add(bounds);
        }
        return true;
    }

    /**
     * Creative screens wrap slots; the accessor exposes the wrapped slot, and a wrapper with no
     * target is returned as it is.
     */
    public static net.minecraft.world.inventory.Slot unwrapSlot(net.minecraft.world.inventory.Slot slot) {
        if (slot instanceof CreativeSlotWrapperAccessor wrapper) {
            net.minecraft.world.inventory.Slot target = wrapper.extraenvanter$getTarget();
            if (target != null) return target;
        }
        return slot;
    }

    public static Optional<BeltBackedContainer> containerOf(AbstractContainerMenu menu) {
        return BeltBackedContainer.forMenu(menu);
    }

    /**
     * Uses the container attached to the menu when there is one. Otherwise the player inventory
     * screen gets empty, while the creative screen and any menu with at least 36 player inventory
     * slots fall back to the container of the player's own inventory menu. Other screens, and a
     * missing player, give empty.
     */
    public static Optional<BeltBackedContainer> containerOf(AbstractContainerScreen<?> screen) {
        Optional<BeltBackedContainer> attached = containerOf(screen.getMenu());
        if (attached.isPresent() || screen instanceof InventoryScreen) return attached;
        if (!(screen instanceof CreativeModeInventoryScreen) && !hasCompletePlayerInventory(screen.getMenu())) return attached;

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return Optional.empty();
        return BeltBackedContainer.forMenu(minecraft.player.inventoryMenu);
    }

    private static boolean hasCompletePlayerInventory(AbstractContainerMenu menu) {
        int playerSlots = 0;
        for (net.minecraft.world.inventory.Slot slot : menu.slots) {
            if (slot.container instanceof Inventory) playerSlots++;
        }
        return playerSlots >= 36;
    }

    /**
     * Enumerates active modules through each one's first slot (local index 0) and returns the
     * first whose panel contains the point, in menu slot order.
     */
    public static Optional<Integer> moduleAtEditHandle(AbstractContainerScreen<?> screen, int localX, int localY) {
        for (net.minecraft.world.inventory.Slot rawSlot : screen.getMenu().slots) {
            net.minecraft.world.inventory.Slot slot = unwrapSlot(rawSlot);
            if (slot instanceof BeltModuleSlot moduleSlot && moduleSlot.localIndex() == 0 && slot.isActive()) {
                int moduleIndex = moduleSlot.moduleIndex();
                if (!hasPanel(screen, moduleSlot.container(), moduleIndex)) continue;
                ModuleBounds panel = panelBounds(screen, moduleSlot.container(), moduleIndex);
                if (panel.contains(localX, localY)) return Optional.of(moduleIndex);
            }
        }
        return Optional.empty();
    }

    /** Coklu secim isaretinin sag ust siniri; gruplu modulde grubun ilk satirinin sag ucuna hizalanir */
    public static ModuleBounds multiSelectCheckmarkBounds(
        AbstractContainerScreen<?> screen, BeltBackedContainer container, int moduleIndex
    ) {
        ModuleBounds panel = moduleIndex == LayoutData.CRAFTING_PANEL_INDEX
            ? craftingPanelBounds(screen)
            : panelBounds(screen, container, moduleIndex);
        if (panel.width() <= 0 || panel.height() <= 0) return HIDDEN_BOUNDS;
        int markRight = panel.x() + panel.width();
        if (moduleIndex != LayoutData.CRAFTING_PANEL_INDEX) {
            Optional<LayoutData.MergeGroup> group = container.layout()
                .flatMap(layout -> layout.mergeGroupOf(moduleIndex));
            if (group.isPresent()) {
                int lastFilledColumn = 0;
                for (LayoutData.MergeCell mergeCell : group.get().cells()) {
                    if (mergeCell.row() == 0) lastFilledColumn = Math.max(lastFilledColumn, mergeCell.column());
                }
                // With row-0 cells in columns 0 and 1 the right edge is x + 2 * 54 + 6 = x + 114;
                // a single cell gives x + 60, the same as a plain panel. The 8 px mark sits 10 px
                // in from that edge and 2 px down.
                markRight = panel.x() + (lastFilledColumn + 1) * MODULE_GRID_PX
                    + MODULE_PANEL_PADDING * 2;
            }
        }
        return new ModuleBounds(markRight - 10, panel.y() + 2, 8, 8);
    }

    public static ModuleBounds colorPaletteBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).colorPalette();
    }

    public static ModuleBounds colorSliderBounds(AbstractContainerScreen<?> screen, int channel) {
        if (channel < 0 || channel >= 3) return HIDDEN_BOUNDS;
        return drawerLayout(screen).colorSliders()[channel];
    }

    /**
     * Sliders respond only in custom color mode, while colorPresetAt answers only outside it.
     */
    public static Optional<Integer> colorSliderAt(AbstractContainerScreen<?> screen, int localX, int localY) {
        if (!EditModeState.isCustomColorMode()) return Optional.empty();
        for (int channel = 0; channel < 3; channel++) {
            if (colorSliderBounds(screen, channel).contains(localX, localY)) return Optional.of(channel);
        }
        return Optional.empty();
    }

    public static int colorPresetCount() {
        return COLOR_PRESETS.length;
    }

    /**
     * No range check here: callers must pass 0 to colorPresetCount() - 1.
     */
    public static int colorPreset(int presetIndex) {
        return COLOR_PRESETS[presetIndex];
    }

    public static ModuleBounds colorPresetBounds(AbstractContainerScreen<?> screen, int presetIndex) {
        if (presetIndex < 0 || presetIndex >= COLOR_PRESETS.length) return HIDDEN_BOUNDS;
        return drawerLayout(screen).colorPresets()[presetIndex];
    }

    public static Optional<Integer> colorPresetAt(AbstractContainerScreen<?> screen, int localX, int localY) {
        if (EditModeState.isCustomColorMode()) return Optional.empty();
        for (int index = 0; index < COLOR_PRESETS.length; index++) {
            if (colorPresetBounds(screen, index).contains(localX, localY)) return Optional.of(index);
        }
        return Optional.empty();
    }

    public static ModuleBounds colorPaletteActionBounds(AbstractContainerScreen<?> screen, ColorPaletteAction action) {
        return action == ColorPaletteAction.RESET
            ? drawerLayout(screen).colorResetAction()
            : drawerLayout(screen).colorCustomAction();
    }

    /**
     * The first button means PRESETS in custom mode and CUSTOM otherwise; the second is always
     * RESET.
     */
    public static Optional<ColorPaletteAction> colorPaletteActionAt(AbstractContainerScreen<?> screen, int localX, int localY) {
        ColorPaletteAction primary = EditModeState.isCustomColorMode()
            ? ColorPaletteAction.PRESETS
            : ColorPaletteAction.CUSTOM;
        if (colorPaletteActionBounds(screen, primary).contains(localX, localY)) return Optional.of(primary);
        if (colorPaletteActionBounds(screen, ColorPaletteAction.RESET).contains(localX, localY)) {
            return Optional.of(ColorPaletteAction.RESET);
        }
        return Optional.empty();
    }

    /**
     * Same 0 to 255 mapping as the menu color sliders, measured against the module palette's
     * slider.
     */
    public static int channelValueFromLocalX(AbstractContainerScreen<?> screen, int localX, int channel) {
        ModuleBounds bounds = colorSliderBounds(screen, channel);
        double fraction = (double) (localX - bounds.x()) / bounds.width();
        return (int) Math.round(Math.max(0.0, Math.min(1.0, fraction)) * 255.0);
    }

    /**
     * Only indices 0 to 3 have rectangles; others are hidden.
     */
    public static ModuleBounds upgradeSlotBounds(AbstractContainerScreen<?> screen, int upgradeIndex) {
        if (upgradeIndex < 0 || upgradeIndex >= 4) return HIDDEN_BOUNDS;
        return drawerLayout(screen).upgradeSlots()[upgradeIndex];
    }

    public static ModuleBounds upgradeLabelBounds(AbstractContainerScreen<?> screen) {
        return drawerLayout(screen).upgradeLabel();
    }

    /**
     * An ungrouped panel is a single tile. A merge group gives one 60 px tile per cell at 54 px
     * steps, so neighbouring tiles overlap by 6 px; the cell at column 1, row 0 starts at x + 54.
     */
    public static List<PanelTiles.Rect> panelTilesOf(LayoutData layout, int moduleIndex, ModuleBounds panel) {
        Optional<LayoutData.MergeGroup> group = layout == null ? Optional.empty() : layout.mergeGroupOf(moduleIndex);
        if (group.isEmpty()) {
            return List.of(new PanelTiles.Rect(panel.x(), panel.y(), panel.width(), panel.height()));
        }
        List<PanelTiles.Rect> tiles = new ArrayList<>();
        for (LayoutData.MergeCell mergeCell : group.get().cells()) {
            tiles.add(new PanelTiles.Rect(
                panel.x() + mergeCell.column() * MODULE_GRID_PX,
                panel.y() + mergeCell.row() * MODULE_GRID_PX,
                MODULE_PANEL_SIZE, MODULE_PANEL_SIZE
            ));
        }
        return tiles;
    }

    /**
     * Tiles for every module in the panel snapshot, keyed by module index.
     */
    public static Map<Integer, List<PanelTiles.Rect>> panelTiles(AbstractContainerScreen<?> screen, BeltBackedContainer container) {
        LayoutData layout = container.layout().orElse(null);
        Map<Integer, List<PanelTiles.Rect>> tiles = new HashMap<>();
        for (Map.Entry<Integer, ModuleBounds> entry : panelSnapshot(screen, container).entrySet()) {
            tiles.put(entry.getKey(), panelTilesOf(layout, entry.getKey(), entry.getValue()));
        }
        return tiles;
    }

    /**
     * Collects every other module's tiles as targets and lets PanelTiles.snap adjust the dragged
     * footprint's origin, passing 8 as its final argument.
     */
    public static int[] snapToSurface(
        AbstractContainerScreen<?> screen, BeltBackedContainer container,
        int moduleIndex, int x, int y
    ) {
        LayoutData layout = container.layout().orElse(null);
        List<PanelTiles.Rect> targets = new ArrayList<>();
        for (Map.Entry<Integer, List<PanelTiles.Rect>> entry : panelTiles(screen, container).entrySet()) {
            if (entry.getKey() == moduleIndex) continue;
            targets.addAll(entry.getValue());
        }
        return PanelTiles.snap(x, y,
            MergeGeometry.footprintWidth(layout, moduleIndex),
            MergeGeometry.footprintHeight(layout, moduleIndex),
            targets, 8);
    }


    public static boolean hasEquippedBelt(AbstractContainerScreen<?> screen) {
        return containerOf(screen).map(BeltBackedContainer::hasEquippedBelt).orElse(false);
    }

    /** Modul panelleri ve cekmece icin envanterin sag kenarindan itibaren gereken bosluk */
    public static int effectIconClearance(AbstractContainerScreen<?> screen) {
        int imageWidth = ((AbstractContainerScreenAccessor) screen).extraenvanter$getImageWidth();
        int clearance = 0;
        Optional<BeltBackedContainer> container = containerOf(screen);
        if (container.isPresent() && container.get().isModuleInventoryEnabled()) {
            for (int moduleIndex = 0; moduleIndex < container.get().effectiveModuleCount(); moduleIndex++) {
                if (!hasPanel(screen, container.get(), moduleIndex)) continue;
                ModuleBounds panel = panelBounds(screen, container.get(), moduleIndex);
                // A right-side column-0 panel ends at imageWidth + 62, so with the 2 px gap it
                // asks for 64. Panels left of the image give negative values that never beat the
                // running maximum.
                clearance = Math.max(clearance, panel.x() + panel.width() - imageWidth + MODULE_PANEL_GAP);
            }
        }
        if (ControlDrawerState.isOpen()) {
            ModuleBounds drawer = controlDrawerBounds(screen);
            // Cekmecenin sag kenari kadar yer ac
            clearance = Math.max(clearance, drawer.x() + drawer.width() - imageWidth + DRAWER_GAP);
        }
        return Math.max(0, clearance);
    }

    /**
     * Reports whether a point falls on anything this mod draws. Module panels are found through
     * each module's first active slot and upgrade slots through their active slots, then the open
     * drawer is checked. The player inventory screen adds the crafting panel and, in edit mode,
     * the palette and sliders; other screens check panels by module index and the crafting panel.
     */
    public static boolean isInsideExtension(AbstractContainerScreen<?> screen, int localX, int localY) {
        Optional<BeltBackedContainer> screenContainer = containerOf(screen);
        for (net.minecraft.world.inventory.Slot rawSlot : screen.getMenu().slots) {
            net.minecraft.world.inventory.Slot slot = unwrapSlot(rawSlot);
            if (slot instanceof BeltModuleSlot moduleSlot) {
                if (moduleSlot.localIndex() == 0 && slot.isActive() && hasPanel(screen, moduleSlot.container(), moduleSlot.moduleIndex()) && panelBounds(screen, moduleSlot.container(), moduleSlot.moduleIndex()).contains(localX, localY)) return true;
                continue;
            }
            if (slot instanceof UpgradeSlot upgradeSlot) {
                if (slot.isActive() && upgradeSlotBounds(screen, upgradeSlot.upgradeIndex()).contains(localX, localY)) return true;
            }
        }
        if (ControlDrawerState.isOpen() && controlDrawerBounds(screen).contains(localX, localY)) return true;

        if (screen instanceof InventoryScreen inventoryScreen) {
            if (hasCraftingPanel(inventoryScreen) && craftingPanelBounds(inventoryScreen).contains(localX, localY)) return true;
            if (ControlDrawerState.isOpen() && controlDrawerBounds(inventoryScreen).contains(localX, localY)) return true;
            if (!EditModeState.isActive()) return false;
            if (EditModeState.isColorEditorOpen() && colorPaletteBounds(inventoryScreen).contains(localX, localY)) return true;
            for (int channel = 0; channel < 3; channel++) {
                if (colorSliderBounds(inventoryScreen, channel).contains(localX, localY)) return true;
            }
            return false;
        }

        boolean insideModule = screenContainer
            .map(container -> {
                for (int moduleIndex = 0; moduleIndex < container.effectiveModuleCount(); moduleIndex++) {
                    if (hasPanel(screen, container, moduleIndex) && panelBounds(screen, container, moduleIndex).contains(localX, localY)) return true;
                }
                return false;
            })
            .orElse(false);
        return insideModule || craftingPanelBounds(screen).contains(localX, localY);
    }

    /**
     * Tests the reserved obstacle list, which includes the open drawer, so the drawer counts as
     * foreign UI here too.
     */
    public static boolean isInsideForeignUi(AbstractContainerScreen<?> screen, int localX, int localY) {
        for (ModuleBounds bounds : reservedWidgetBounds(screen)) {
            if (bounds.contains(localX, localY)) return true;
        }
        return false;
    }

    /**
     * Runs in this order: an external menu's container is refreshed and its cached panels dropped,
     * history and selection are brought in line with the layout, then panels are resolved and slot
     * positions written. Crafting slots are placed last.
     */
    public static void applyLayout(AbstractContainerScreen<?> screen) {
        if (!(screen instanceof InventoryScreen)) {
            containerOf(screen).ifPresent(attachedContainer -> {
                if (attachedContainer.refreshForExternalMenu()) RUNTIME_LAYOUTS.remove(screen);
            });
        }
        Optional<BeltBackedContainer> container = containerOf(screen);
        container.ifPresent(belt -> belt.layout()
            .ifPresent(layout -> LayoutHistoryState.syncScope(layout, belt.effectiveModuleCount())));
        Optional<LayoutData> layoutOptional = container.flatMap(BeltBackedContainer::layout);
        LayoutData layoutData = layoutOptional.orElse(null);
        EditModeState.normalizeSelection(layoutData);
        Map<Integer, ModuleBounds> panels = container
            .map(value -> runtimeLayout(screen, value).panels())
            .orElse(Map.of());

        for (net.minecraft.world.inventory.Slot menuSlot : screen.getMenu().slots) {
            net.minecraft.world.inventory.Slot slot = unwrapSlot(menuSlot);
            if (slot instanceof BeltModuleSlot moduleSlot) {
                int moduleIndex = moduleSlot.moduleIndex();
                // Merged members use their owner's panel plus the member offset from
                // MergeGeometry. Local slot 4 lands at column 1, row 1: panel origin + 3 + offset
                // + 18 on each axis. Slots of a module with no panel are parked off screen.
                // Positions go to the menu's slot object, the wrapper when there is one.
                ModuleBounds panel = panels.get(MergeGeometry.panelOwnerOf(layoutData, moduleIndex));
                if (panel != null) {
                    int localIndex = moduleSlot.localIndex();
                    menuSlot.x = panel.x() + MODULE_PANEL_PADDING
                        + MergeGeometry.memberSlotOffsetX(layoutData, moduleIndex) + (localIndex % 3) * 18;
                    menuSlot.y = panel.y() + MODULE_PANEL_PADDING
                        + MergeGeometry.memberSlotOffsetY(layoutData, moduleIndex) + (localIndex / 3) * 18;
                } else {
                    menuSlot.x = HIDDEN_BOUNDS.x();
                    menuSlot.y = HIDDEN_BOUNDS.y();
                }
                continue;
            }

            if (slot instanceof UpgradeSlot upgradeSlot) {
                // Upgrade slots show only in edit mode with the drawer expanded, and only when
                // wholly inside the scroll viewport.
                if (!EditModeState.isActive() || !ControlDrawerState.isMenuBodyExpanded()) {
                    menuSlot.x = HIDDEN_BOUNDS.x();
                    menuSlot.y = HIDDEN_BOUNDS.y();
                    continue;
                }
                ModuleBounds bounds = upgradeSlotBounds(screen, upgradeSlot.upgradeIndex());
                // Yalniz cekmecenin kaydirilabilir gorunur alanindaki slotlar yerlestirilir, digerleri gizlenir
                ModuleBounds drawer = controlDrawerBounds(screen);
                int viewportTop = drawer.y() + DRAWER_SCROLL_VIEWPORT_TOP_OFFSET;
                int viewportBottom = drawer.y() + drawer.height() - DRAWER_SCROLL_BOTTOM_PADDING;

                if (bounds != HIDDEN_BOUNDS && bounds.y() >= viewportTop && bounds.y() + bounds.height() <= viewportBottom) {
                    menuSlot.x = bounds.x();
                    menuSlot.y = bounds.y();
                } else {
                    menuSlot.x = HIDDEN_BOUNDS.x();
                    menuSlot.y = HIDDEN_BOUNDS.y();
                }
            }
        }

        if (screen instanceof InventoryScreen inventoryScreen) {
            applyCraftingLayout(inventoryScreen);
        } else {
            applyExternalCraftingLayout(screen);
        }
    }

    /**
     * Immutable list of module panels when the module inventory is enabled, plus the open drawer
     * and a present crafting panel.
     */
    public static List<ModuleBounds> visibleExtraAreas(AbstractContainerScreen<?> screen) {
        List<ModuleBounds> areas = new ArrayList<>();
        containerOf(screen).ifPresent(container -> {
            if (container.isModuleInventoryEnabled()) {
                areas.addAll(runtimeLayout(screen, container).panels().values());
            }
        });
        if (ControlDrawerState.isOpen()) areas.add(controlDrawerBounds(screen));
        if (hasCraftingPanel(screen)) areas.add(craftingPanelBounds(screen));
        return List.copyOf(areas);
    }

    public static ModuleBounds craftingAreaBounds(AbstractContainerScreen<?> screen) {
        return craftingSurface(screen).panel();
    }

    /**
     * Fixed offsets inside the panel: grid at (7, 20), 54 px square; result at (100, 38); arrow at
     * (76, 40), 16×13; title 3 px below the top. A hidden panel gives hidden parts and a title y
     * of -10000.
     */
    public static CraftingSurface craftingSurface(AbstractContainerScreen<?> screen) {
        ModuleBounds panel = craftingPanelBounds(screen);
        if (panel.width() <= 0 || panel.height() <= 0) {
            return new CraftingSurface(
                HIDDEN_BOUNDS, HIDDEN_BOUNDS, HIDDEN_BOUNDS, HIDDEN_BOUNDS, HIDDEN_BOUNDS.y()
            );
        }
        return new CraftingSurface(
            panel,
            new ModuleBounds(panel.x() + 7, panel.y() + 20, 54, 54),
            new ModuleBounds(panel.x() + 100, panel.y() + 38, 18, 18),
            new ModuleBounds(panel.x() + 76, panel.y() + 40, 16, 13),
            panel.y() + 3
        );
    }

    /**
     * Shown only with the crafting upgrade, when the panel is not disabled and the module
     * inventory is enabled. A saved position is used if it clears the relaxed obstacles; with none
     * saved, the default spots are tried against the strict set. Nothing here is cached: each call
     * recomputes from the cached module panels and reserved lists.
     */
    public static ModuleBounds craftingPanelBounds(AbstractContainerScreen<?> screen) {
        if (!isCrafting3x3(screen)) return HIDDEN_BOUNDS;

        // Devre disi birakilan crafting paneli gizlenir.
        if (EditModeState.isModuleDisabled(LayoutData.CRAFTING_PANEL_INDEX)) return HIDDEN_BOUNDS;

        Optional<BeltBackedContainer> containerOptional = containerOf(screen);
        if (containerOptional.isEmpty()) return HIDDEN_BOUNDS;

        BeltBackedContainer container = containerOptional.get();
        if (!container.isModuleInventoryEnabled()) return HIDDEN_BOUNDS;

        List<ModuleBounds> relaxedOccupied = craftingPanelOccupiedBounds(screen, container, false);
        Optional<LayoutData.PixelPosition> saved = container.layout().flatMap(LayoutData::craftingPanelPosition);
        if (saved.isPresent()) {
            ModuleBounds preferred = new ModuleBounds(
                saved.get().x(), saved.get().y(),
                LayoutValidator.CRAFTING_PANEL_WIDTH,
                LayoutValidator.CRAFTING_PANEL_HEIGHT
            );
            if (isSafePanelBounds(screen, preferred, relaxedOccupied)) return preferred;
        } else {
            List<ModuleBounds> strictOccupied = craftingPanelOccupiedBounds(screen, container, true);
            for (ModuleBounds candidate : defaultCraftingPanelCandidates(screen, container)) {
                if (isSafePanelBounds(screen, candidate, strictOccupied)) return candidate;
            }
        }

        // A saved position that is blocked skips the default spots and comes straight to this
        // search; if nothing fits, the panel is hidden.
        ModuleBounds fallback = findSafeFloatingPanel(screen, LayoutValidator.CRAFTING_PANEL_WIDTH, LayoutValidator.CRAFTING_PANEL_HEIGHT, relaxedOccupied);
        return fallback == null ? HIDDEN_BOUNDS : fallback;
    }

    public static boolean hasCraftingPanel(AbstractContainerScreen<?> screen) {
        ModuleBounds bounds = craftingPanelBounds(screen);
        return bounds.width() > 0 && bounds.height() > 0;
    }

    /**
     * The drag handle is the panel's top 14 px.
     */
    public static ModuleBounds craftingPanelHandleBounds(AbstractContainerScreen<?> screen) {
        ModuleBounds panel = craftingPanelBounds(screen);
        return panel.width() <= 0 ? HIDDEN_BOUNDS : new ModuleBounds(
            panel.x(), panel.y(), panel.width(),
            CRAFTING_HANDLE_HEIGHT
        );
    }

    /**
     * Preview for dragging the crafting panel to (x, y): accepted only when the whole panel is on
     * screen and clear of the relaxed obstacles.
     */
    public static Optional<ModuleBounds> craftingPanelPreviewBounds(AbstractContainerScreen<?> screen, int x, int y) {
        Optional<BeltBackedContainer> containerOptional = containerOf(screen);
        if (containerOptional.isEmpty() || !isCrafting3x3(screen)) return Optional.empty();
        ModuleBounds candidate = new ModuleBounds(
            x, y,
            LayoutValidator.CRAFTING_PANEL_WIDTH,
            LayoutValidator.CRAFTING_PANEL_HEIGHT
        );
        return isSafePanelBounds(
            screen, candidate,
            craftingPanelOccupiedBounds(screen, containerOptional.get(), false)
        ) ? Optional.of(candidate) : Optional.empty();
    }

    /**
     * Obstacles for the crafting panel: reserved widgets, the image and all module panels. The
     * strict variant on the creative screen also blocks a 70 px strip above the image and a 32 px
     * strip below it, each extending 20 px past both sides.
     */
    private static List<ModuleBounds> craftingPanelOccupiedBounds(
        AbstractContainerScreen<?> screen, BeltBackedContainer container,
        boolean includeCreativeTabStrips
    ) {
        List<ModuleBounds> occupied = new ArrayList<>(reservedWidgetBounds(screen));
        occupied.add(inventoryLocalBounds(screen));
        occupied.addAll(runtimeLayout(screen, container).panels().values());
        if (includeCreativeTabStrips && screen instanceof CreativeModeInventoryScreen) {
            AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) screen;
            int imageWidth = accessor.extraenvanter$getImageWidth();
            occupied.add(new ModuleBounds(-20, -70, imageWidth + 40, 70));
            occupied.add(new ModuleBounds(-20, accessor.extraenvanter$getImageHeight(), imageWidth + 40, CREATIVE_TAB_ROW_HEIGHT));
        }
        return occupied;
    }

    /**
     * If every module panel is left of the image the panel goes 6 px right of it; if every one is
     * right, 6 px left. Otherwise it is centered below the image (38 px gap on creative, 6
     * elsewhere), with a second candidate right-aligned to the rightmost panel 2 px below the
     * lowest when panels exist.
     */
    private static List<ModuleBounds> defaultCraftingPanelCandidates(AbstractContainerScreen<?> screen, BeltBackedContainer container) {
        AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) screen;
        int imageWidth = accessor.extraenvanter$getImageWidth();
        List<ModuleBounds> panels = new ArrayList<>(runtimeLayout(screen, container).panels().values());
        boolean allLeft = !panels.isEmpty() && panels.stream().allMatch(panel -> panel.x() + panel.width() <= 0);
        boolean allRight = !panels.isEmpty() && panels.stream().allMatch(panel -> panel.x() >= imageWidth);
        int panelWidth = LayoutValidator.CRAFTING_PANEL_WIDTH;
        int panelHeight = LayoutValidator.CRAFTING_PANEL_HEIGHT;
        if (allLeft) return List.of(new ModuleBounds(imageWidth + 6, 0, panelWidth, panelHeight));
        if (allRight) return List.of(new ModuleBounds(-panelWidth - 6, 0, panelWidth, panelHeight));

        int belowGap = screen instanceof CreativeModeInventoryScreen ? 38 : MODULE_PANEL_GAP + 4;
        ModuleBounds centeredBelow = new ModuleBounds(
            Math.floorDiv(imageWidth - panelWidth, 2),
            accessor.extraenvanter$getImageHeight() + belowGap,
            panelWidth, panelHeight
        );
        if (panels.isEmpty()) return List.of(centeredBelow);

        int right = panels.stream().mapToInt(panel -> panel.x() + panel.width()).max().orElse(imageWidth);
        int bottom = panels.stream().mapToInt(panel -> panel.y() + panel.height()).max().orElse(0);
        ModuleBounds withRightModules = new ModuleBounds(right - panelWidth, bottom + MODULE_PANEL_GAP, panelWidth, panelHeight);
        return List.of(centeredBelow, withRightModules);
    }

    /**
     * Tries right of the image, left of it and centered below, each 6 px away. Then scans the
     * screen in 4 px steps, row by row from the top-left and 4 px inside each edge, returning the
     * first free spot or null.
     */
    private static ModuleBounds findSafeFloatingPanel(
        AbstractContainerScreen<?> screen, int width, int height, List<ModuleBounds> occupied
    ) {
        AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) screen;
        int imageWidth = accessor.extraenvanter$getImageWidth();
        int imageHeight = accessor.extraenvanter$getImageHeight();
        ModuleBounds[] preferred = new ModuleBounds[] {
            new ModuleBounds(imageWidth + 6, 0, width, height),
            new ModuleBounds(-width - 6, 0, width, height),
            new ModuleBounds(Math.floorDiv(imageWidth - width, 2), imageHeight + 6, width, height)
        };
        for (ModuleBounds candidate : preferred) {
            if (isSafePanelBounds(screen, candidate, occupied)) return candidate;
        }

        ScreenAccessor screenAccessor = (ScreenAccessor) screen;
        int minX = SCREEN_EDGE_PADDING - accessor.extraenvanter$getLeftPos();
        int maxX = screenAccessor.extraenvanter$getScreenWidth() - SCREEN_EDGE_PADDING
            - accessor.extraenvanter$getLeftPos() - width;
        int minY = SCREEN_EDGE_PADDING - accessor.extraenvanter$getTopPos();
        int maxY = screenAccessor.extraenvanter$getScreenHeight() - SCREEN_EDGE_PADDING
            - accessor.extraenvanter$getTopPos() - height;
        int step = 4;
        for (int y = minY; y <= maxY; y += step) {
            for (int x = minX; x <= maxX; x += step) {
                ModuleBounds candidate = new ModuleBounds(x, y, width, height);
                if (isSafePanelBounds(screen, candidate, occupied)) return candidate;
            }
        }
        return null;
    }

    public static ModuleBounds craftingGridBounds(AbstractContainerScreen<?> screen) {
        return craftingSurface(screen).grid();
    }

    public static ModuleBounds craftingResultBounds(AbstractContainerScreen<?> screen) {
        return craftingSurface(screen).result();
    }

    public static ModuleBounds craftingArrowBounds(AbstractContainerScreen<?> screen) {
        return craftingSurface(screen).arrow();
    }

    public static int craftingTitleY(AbstractContainerScreen<?> screen) {
        return craftingSurface(screen).titleY();
    }

    /**
     * On the player inventory screen: with the upgrade and a visible surface, grid and result
     * slots follow the panel; with the upgrade but no surface they are parked off screen; without
     * the upgrade the result goes to (154, 28) and grid slots to fixed spots inside the image.
     */
    private static void applyCraftingLayout(AbstractContainerScreen<?> screen) {
        boolean hasCraftingUpgrade = isCrafting3x3(screen.getMenu());
        CraftingSurface surface = craftingSurface(screen);
        boolean drawerCrafting = hasCraftingUpgrade && surface.isVisible();
        ModuleBounds grid = surface.grid();
        ModuleBounds result = surface.result();
        for (net.minecraft.world.inventory.Slot slot : screen.getMenu().slots) {
            if (slot instanceof ResultSlot) {
                slot.x = drawerCrafting
                    ? result.x()
                    : hasCraftingUpgrade ? HIDDEN_BOUNDS.x() : 154;
                slot.y = drawerCrafting
                    ? result.y()
                    : hasCraftingUpgrade ? HIDDEN_BOUNDS.y() : 28;
                continue;
            }
            if (!(slot.container instanceof CraftingContainer)) continue;

            int index = slot.getContainerSlot();
            if (drawerCrafting) {
                slot.x = grid.x() + (index % 3) * 18;
                slot.y = grid.y() + (index / 3) * 18;
            } else if (!hasCraftingUpgrade && !(slot instanceof CraftingUpgradeSlot)) {
                slot.x = 98 + (index % 3) * 18;
                slot.y = 18 + (index / 3) * 18;
            } else {
                slot.x = HIDDEN_BOUNDS.x();
                slot.y = HIDDEN_BOUNDS.y();
            }
        }
    }

    /**
     * The menu variant checks only the menu's own container; the screen variant also applies
     * containerOf's fallback to the player's inventory menu.
     */
    public static boolean isCrafting3x3(AbstractContainerMenu menu) {
        return containerOf(menu).map(BeltBackedContainer::hasCraftingUpgrade).orElse(false);
    }

    public static boolean isCrafting3x3(AbstractContainerScreen<?> screen) {
        return containerOf(screen).map(BeltBackedContainer::hasCraftingUpgrade).orElse(false);
    }

    /**
     * Same fixed offsets as craftingSurface, which the player inventory screen delegates to.
     */
    public static CraftingSurface externalCraftingSurface(AbstractContainerScreen<?> screen) {
        if (screen instanceof InventoryScreen inventoryScreen) return craftingSurface(inventoryScreen);
        ModuleBounds panel = craftingPanelBounds(screen);
        if (panel.width() <= 0 || panel.height() <= 0) {
            return new CraftingSurface(HIDDEN_BOUNDS, HIDDEN_BOUNDS, HIDDEN_BOUNDS, HIDDEN_BOUNDS, HIDDEN_BOUNDS.y());
        }
        return new CraftingSurface(
            panel,
            new ModuleBounds(panel.x() + 7, panel.y() + 20, 54, 54),
            new ModuleBounds(panel.x() + 100, panel.y() + 38, 18, 18),
            new ModuleBounds(panel.x() + 76, panel.y() + 40, 16, 13),
            panel.y() + 3
        );
    }

    /**
     * Off the player inventory screen the portable crafting slots have no fixed positions. They
     * either follow the panel or are hidden. They are the mod's crafting slots and, on the creative
     * screen, the player's inventory menu grid; a crafting table keeps its own grid and result.
     */
    private static void applyExternalCraftingLayout(AbstractContainerScreen<?> screen) {
        CraftingSurface surface = externalCraftingSurface(screen);
        boolean visible = surface.isVisible();
        ModuleBounds grid = surface.grid();
        ModuleBounds result = surface.result();
        List<net.minecraft.world.inventory.Slot> inventoryMenuSlots = Minecraft.getInstance().player.inventoryMenu.slots;
        for (net.minecraft.world.inventory.Slot menuSlot : screen.getMenu().slots) {
            net.minecraft.world.inventory.Slot slot = unwrapSlot(menuSlot);
            // Slots are matched after unwrapping, and membership in the player's inventory menu is
            // tested with List.contains; positions are written to the menu's own slot object.
            // ResultSlot is tested before the container check, so a result slot takes the result
            // rectangle.
            if (!(slot instanceof CraftingUpgradeSlot || slot instanceof CraftingUpgradeResultSlot
                    || inventoryMenuSlots.contains(slot))) continue;
            if (slot instanceof ResultSlot) {
                menuSlot.x = visible ? result.x() : HIDDEN_BOUNDS.x();
                menuSlot.y = visible ? result.y() : HIDDEN_BOUNDS.y();
                continue;
            }
            if (slot.container instanceof CraftingContainer) {
                int index = slot.getContainerSlot();
                menuSlot.x = visible ? grid.x() + (index % 3) * 18 : HIDDEN_BOUNDS.x();
                menuSlot.y = visible ? grid.y() + (index / 3) * 18 : HIDDEN_BOUNDS.y();
            }
        }
    }

}
