/*
 * Draws the mod's belt module panels, their slots, the side control drawer and the edit-mode
 * overlays into container screens. `register` hooks `render` into the container-background event.
 * Each frame `render` applies the current layout first, then draws the drawer and crafting
 * launcher (non-inventory screens only), the panels, the slots and the edit frames. It then
 * advances any drag in progress from the mouse position and finally places and draws the belt slot
 * beside the legs armour slot. `renderInventorySurface` and `renderDrawerTooltips` are public
 * entry points for other draw passes. Bounds from `ModuleLayoutManager` are relative to the
 * screen's leftPos/topPos, so every draw adds `left`/`top`; static caches hold the theme palette,
 * derived slot tones, truncated labels and the belt-reveal latch across frames.
 */
package com.elbeto.extraenvanter.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.data.PersonalSettingsData;
import com.elbeto.extraenvanter.inventory.BeltBackedContainer;
import com.elbeto.extraenvanter.logic.LayoutPreset;
import com.elbeto.extraenvanter.logic.LayoutValidator;
import com.elbeto.extraenvanter.logic.MergeGeometry;
import com.elbeto.extraenvanter.logic.PanelTiles;
import com.elbeto.extraenvanter.mixin.AbstractContainerScreenAccessor;
import com.elbeto.extraenvanter.screen.slot.BeltLegsAliasSlot;
import com.elbeto.extraenvanter.screen.slot.BeltModuleSlot;
import com.elbeto.extraenvanter.screen.slot.UpgradeSlot;

import dev.architectury.event.events.client.ClientGuiEvent;
import dev.architectury.platform.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated.
 */
public final class ModulePanelRenderer {
	/**
	 * Drop-shadow colour, filled one pixel down and right of each panel and frame before the body
	 * is drawn over it, so only a 1px right and bottom edge stays visible.
	 */
	private static final int PANEL_SHADOW = 0x90000000;
	private static final int STONE_DIVIDER = 0xFF564A3A;
	private static final int TEXT_CREAM = 0xFFE9D1A5;
	private static final int PREVIEW_VALID = 0xFF55B85B;
	private static final int PREVIEW_INVALID = 0xFFC9544C;
	/**
	 * Border thickness passed to drawOutline by renderColorPaletteFrame.
	 */
	private static final int PANEL_BORDER_WIDTH = 1;
	/**
	 * Thickness of the accent outline drawn around the combined footprint of the panels selected
	 * in multi-select mode.
	 */
	private static final int SELECTION_OUTLINE_WIDTH = 2;
	/**
	 * Alpha byte OR-ed onto the theme highlight's RGB to make the inset selection tint; the
	 * highlight's own alpha is masked off first.
	 */
	private static final int SELECTION_TINT_ALPHA = 0x30000000;

	/**
	 * Each pair is an (x, y) pixel offset from a checkbox's top-left corner;
	 * renderSelectionCheckbox fills each as a 1x1 square in the contrast ink.
	 */
	private static final int[][] CHECK_GLYPH = {
			{2, 4}, {3, 4}, {3, 5}, {4, 4}, {5, 3}, {6, 2}};
	private static final int VANILLA_CRAFTING_ARROW_COLOR = 0xFF8B8B8B;
	/**
	 * Parallel per-row arrays for renderCraftingArrow: row r fills `width` pixels starting `start`
	 * pixels right of the origin, at origin y + r. Row 0 is one pixel at column 9, and row 6 spans
	 * columns 0 to 15. Both arrays must have the same length, because the loop is bounded by the
	 * starts array alone.
	 */
	private static final int[] VANILLA_CRAFTING_ARROW_STARTS = {9, 9, 9, 9, 9, 0, 0, 0, 9, 9, 9, 9, 9};
	private static final int[] VANILLA_CRAFTING_ARROW_WIDTHS = {1, 2, 3, 4, 5, 15, 16, 15, 5, 4, 3, 2, 1};
	/**
	 * Slider fill colours indexed by channel 0, 1, 2, the same red, green, blue order used by
	 * withChannel and the channelValues arrays.
	 */
	private static final int[] CHANNEL_COLORS = {0xFFE34F4F, 0xFF62BE5A, 0xFF4E9BEA};
	/**
	 * Fixed tones returned by panelTones for the one accent value it special-cases, skipping the
	 * theme mixing entirely.
	 */
	private static final PanelTones VANILLA_PANEL_TONES = new PanelTones(0xFF555555, 0xFFFFFFFF, 0xFFC6C6C6);
	/**
	 * Vanilla inventory sheet, blitted for slot backgrounds and frames when the GRAY theme or the
	 * special accent is active.
	 */
	private static final ResourceLocation INVENTORY_TEXTURE =
			ResourceLocation.withDefaultNamespace("textures/gui/container/inventory.png");

	/**
	 * Built once and reused every frame; where a label needs a style (for example the belt
	 * tooltip), it is copied first so the shared constant is not restyled in place.
	 */
	private static final Component LABEL_EDIT = Component.translatable("gui.expandedinventory.drawer.edit");
	private static final Component LABEL_MODULE_INVENTORY = Component.translatable("gui.expandedinventory.drawer.module_inventory");
	private static final Component LABEL_MODULE_VISIBLE = Component.translatable("gui.expandedinventory.drawer.module_visible");
	private static final Component LABEL_CRAFTING_TOGGLE = Component.translatable("gui.expandedinventory.drawer.crafting");
	private static final Component LABEL_MULTI_SELECT = Component.translatable("gui.expandedinventory.drawer.multi_select");
	private static final Component LABEL_MERGE = Component.translatable("gui.expandedinventory.drawer.merge");
	private static final Component LABEL_SPLIT = Component.translatable("gui.expandedinventory.drawer.split");
	private static final Component LABEL_MENU_COLOR = Component.translatable("gui.expandedinventory.drawer.menu_color");
	private static final Component LABEL_HISTORY_BACK = Component.translatable("gui.expandedinventory.drawer.history.back");
	private static final Component LABEL_HISTORY_FORWARD = Component.translatable("gui.expandedinventory.drawer.history.forward");
	private static final Component LABEL_CRAFTING = Component.translatable("container.crafting");
	private static final Component LABEL_BELT_UPGRADES =
			Component.translatable("gui.expandedinventory.drawer.belt_upgrades");
	private static final Component LABEL_COLOR_CUSTOM = Component.translatable("gui.expandedinventory.drawer.color.custom");
	private static final Component LABEL_COLOR_RESET = Component.translatable("gui.expandedinventory.drawer.color.reset");
	private static final Component LABEL_COLOR_PALETTE = Component.translatable("gui.expandedinventory.drawer.color.palette");
	/**
	 * Tones derived from the accent last passed to renderModuleSlot. themePalette sets
	 * cachedSlotAccent to Integer.MIN_VALUE when it rebuilds the palette, so the next slot draw
	 * recomputes them against the new theme.
	 */
	private static int cachedSlotAccent;
	private static int cachedSlotBorder;
	private static int cachedSlotFill;
	private static int cachedSlotHighlight;
	private static int cachedSlotBorderTop;
	private static int cachedSlotBorderLeft;
	/**
	 * The belt slot sits one slot width plus this gap to the right of the legs slot, i.e. 16 + 2 =
	 * 18 px further right.
	 */
	private static final int BELT_ACCESSORY_SLOT_SIZE = 16;
	private static final int BELT_ACCESSORY_ICON_GAP = 2;

	private ModulePanelRenderer() {
	}

	public static void register() {
		// Every container screen's background pass now runs render; nothing else in this class
		// adds the overlays to ordinary containers.
		ClientGuiEvent.RENDER_CONTAINER_BACKGROUND.register(ModulePanelRenderer::render);
	}

	/**
	 * Per-frame entry point. Drawing happens before the drag updates, so a preview shows the
	 * candidate computed from this frame's mouse position, while the frames beneath it use the
	 * layout as it stood when the frame began.
	 */
	private static void render(AbstractContainerScreen<?> containerScreen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// The accessor exposes the screen's leftPos/topPos; every layout bound is relative to
		// these, so each draw call adds them to get absolute coordinates.
		AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) containerScreen;
		int left = accessor.extraenvanter$getLeftPos();
		int top = accessor.extraenvanter$getTopPos();
		// Layout is applied before any bounds are read or slots drawn, so slot positions and panel
		// bounds agree within this frame.
		ModuleLayoutManager.applyLayout(containerScreen);
		boolean survivalInventory = containerScreen instanceof InventoryScreen;
		ModuleLayoutManager.refreshControls(containerScreen);
		// The survival InventoryScreen gets its drawer and crafting panel through
		// renderInventorySurface instead; here only other screens draw them.
		if (!survivalInventory) {
			if (ControlDrawerState.isOpen()) {
				renderControlDrawer(containerScreen, graphics, left, top);
			}

			// A menu that is already a CraftingMenu carries its own crafting grid, so the launcher
			// panel is only drawn for other menus.
			if (!(containerScreen.getMenu() instanceof CraftingMenu)) {
				renderExternalCraftingLauncher(containerScreen, graphics, left, top);
			}
		}
		// Panels go down before slots so the slot backgrounds paint over the panel fill.
		renderModulePanels(containerScreen, graphics, left, top);
		renderModuleSlots(containerScreen, graphics, left, top);

		if (EditModeState.isActive()) {
			renderEditFrames(containerScreen, graphics, left, top);
		}

		// Candidate first, preview second: the preview reads the candidate that EditModeState just
		// stored for this mouse position.
		if (EditModeState.isDragging()) {
			updateDragCandidate(containerScreen, mouseX, mouseY, left, top);
			renderDragPreview(containerScreen, graphics, left, top);
		}

		if (EditModeState.isDraggingCraftingPanel()) {
			updateCraftingDragCandidate(containerScreen, mouseX, mouseY, left, top);
			renderCraftingDragPreview(containerScreen, graphics, left, top);
		}

		if (EditModeState.isGroupDragging()) {
			updateGroupDragCandidate(containerScreen, mouseX, mouseY, left, top);
			renderGroupDragPreview(containerScreen, graphics, left, top);
		}

		// Colour-channel dragging only applies while the drawer and its colour editor are both
		// open; otherwise a stale drag flag changes nothing.
		if (ControlDrawerState.isOpen() && EditModeState.isColorEditorOpen() && EditModeState.isDraggingChannel()) {
			updateChannelDrag(containerScreen, mouseX, left);
		}

		if (ControlDrawerState.isOpen() && ControlDrawerState.isDraggingMenuColorChannel()) {
			updateMenuColorChannelDrag(containerScreen, mouseX, left);
		}

		if (ControlDrawerState.isOpen() && ControlDrawerState.isDraggingScrollbar()) {
			ModuleLayoutManager.ModuleBounds drawer = ModuleLayoutManager.controlDrawerBounds(containerScreen);
			// Same track-height formula as renderDrawerScrollbar, so the drag maps onto the track
			// the user sees.
			int trackHeight = drawer.height() - ModuleLayoutManager.DRAWER_SCROLL_VIEWPORT_TOP_OFFSET - ModuleLayoutManager.DRAWER_SCROLL_BOTTOM_PADDING;
			// Local coordinates translated from absolute mouseY.
			int localY = mouseY - top;
			ControlDrawerState.updateScrollbarDrag(localY, trackHeight);
			// Re-applied so slot positions follow the new scroll offset in this same frame rather
			// than one frame late.
			ModuleLayoutManager.applyLayout(containerScreen);
		}

		if (ControlDrawerState.isOpen() && ControlDrawerState.isDraggingMiddleScroll()) {
			int localY = mouseY - top;
			ControlDrawerState.updateMiddleScrollDrag(localY);
			ModuleLayoutManager.applyLayout(containerScreen);
		}

		if (ControlDrawerState.isOpen() && ControlDrawerState.isDraggingWidth()) {
			// The width drag gets the mouse x relative to the screen's left edge, matching the
			// coordinate space of the drawer bounds.
			ControlDrawerState.updateWidthDrag(mouseX - left);
			ModuleLayoutManager.applyLayout(containerScreen);
		}

		// Runs last so the belt frame and its tooltip draw over everything above; it also moves
		// the belt slot, which changes where that slot can be clicked.
		renderBeltAccessoryHover(containerScreen, graphics, left, top, mouseX, mouseY);
	}

	private static final Component LABEL_BELT_ACCESSORY_TITLE =
			Component.translatable(
					"gui.expandedinventory.belt_accessory_slot.title");
	private static final Component LABEL_BELT_ACCESSORY_DESCRIPTION =
			Component.translatable(
					"gui.expandedinventory.belt_accessory_slot.description");

	/**
	 * Hover latch for the belt slot beside the legs armour slot. It is set when the mouse enters
	 * the legs square and cleared once the mouse leaves the combined legs-plus-belt strip, and it
	 * persists between frames.
	 */
	private static boolean beltAccessoryRevealed;

	/**
	 * Container index of the legs armour slot within the player Inventory, as matched in
	 * findLegsSlot.
	 */
	private static final int LEGS_ARMOR_CONTAINER_SLOT = 37;

	private static final float FTB_SIDEBAR_Z = 500;
	/**
	 * Z offset pushed onto the pose stack before drawing drawer tooltips when the sidebar library
	 * mod is loaded.
	 */
	private static final float TOOLTIP_Z_ABOVE_FTB_SIDEBAR = 600;

	/**
	 * Shows the belt slot beside the legs slot only while the latch is set and hides it otherwise.
	 * Example with left = 100 and legs.x = 8: legsX = 108, and beltX = 108 + 16 + 2 = 126. The
	 * union strip then spans x 108 to 141, so the mouse at x = 130 keeps the slot revealed, while
	 * x = 142 clears it.
	 */
	private static void renderBeltAccessoryHover(AbstractContainerScreen<?> containerScreen, GuiGraphics graphics,
			int left, int top, int mouseX, int mouseY) {
		Slot beltSlot = findBeltAliasSlot(containerScreen);
		// When either of these mod ids is loaded, the belt slot is parked at HIDDEN_BOUNDS on
		// every frame and nothing is drawn; this check comes before the legs lookup, so it applies
		// on every screen.
		boolean hasCuriosOrTrinkets = Platform.isModLoaded("curios") || Platform.isModLoaded("trinkets");
		if (hasCuriosOrTrinkets) {
			if (beltSlot != null) {
				beltSlot.x = ModuleLayoutManager.HIDDEN_BOUNDS.x();
				beltSlot.y = ModuleLayoutManager.HIDDEN_BOUNDS.y();
			}
			return;
		}
		Slot legs = findLegsSlot(containerScreen);
		// Screens without an armour column, or menus without the alias slot, get no frame and no
		// slot movement.
		if (legs == null || beltSlot == null) {
			return;
		}
		int legsX = left + legs.x;
		int legsY = top + legs.y;
		int beltX = legsX + BELT_ACCESSORY_SLOT_SIZE + BELT_ACCESSORY_ICON_GAP;
		int beltY = legsY;

		boolean overLegs = withinSquare(legsX, legsY, mouseX, mouseY);
		// The strip includes the 2px gap between the two squares, so moving the mouse from the
		// legs slot across the gap to the belt slot does not drop the reveal.
		boolean overUnion = mouseY >= legsY && mouseY < legsY + BELT_ACCESSORY_SLOT_SIZE
				&& mouseX >= legsX
				&& mouseX < beltX + BELT_ACCESSORY_SLOT_SIZE;
		boolean hoveringIcon = withinSquare(beltX, beltY, mouseX, mouseY);
		// Entering the legs square opens the latch; only leaving the whole strip closes it, so
		// hovering the belt square alone keeps it in whatever state it had.
		if (overLegs) {
			beltAccessoryRevealed = true;
		} else if (!overUnion) {
			beltAccessoryRevealed = false;
		}
		if (!beltAccessoryRevealed) {
			// Hiding is done by moving the real slot to HIDDEN_BOUNDS, not by skipping it, so it
			// cannot be hovered or clicked while concealed.
			beltSlot.x = ModuleLayoutManager.HIDDEN_BOUNDS.x();
			beltSlot.y = ModuleLayoutManager.HIDDEN_BOUNDS.y();
			return;
		}
		// Slot x/y are relative to leftPos/topPos, the same space in which the other draws add
		// left and top back, so the absolute position is converted back here.
		beltSlot.x = beltX - left;
		beltSlot.y = beltY - top;
		// Depth testing is off for the frame, slots and tooltip and back on at the end; there is
		// no early return between the two calls, and adding one would leave depth testing
		// disabled.
		RenderSystem.disableDepthTest();
		// The frame starts 3px above and left of the legs square: 1px slot border plus 2px
		// padding. Width is (beltX + 17) - (legsX - 1) + 4 = 36 + 4 = 40 because beltX - legsX =
		// 18; height is 18 + 4 = 22.
		int frameX = legsX - 1 - 2;
		int frameY = legsY - 1 - 2;
		int frameWidth = (beltX + BELT_ACCESSORY_SLOT_SIZE + 1) - (legsX - 1) + 4;
		int frameHeight = (BELT_ACCESSORY_SLOT_SIZE + 2) + 4;
		renderVanillaFrame(graphics, frameX, frameY, frameWidth, frameHeight);
		// Legs and belt anchors stay visible even when empty.
		renderVanillaSlot(graphics, legsX, legsY);
		renderVanillaSlot(graphics, beltX, beltY);
		// The explanatory tooltip appears only when the belt square is hovered and holds no item;
		// with an item present, the screen's own item tooltip is left to show.
		if (hoveringIcon && beltSlot.getItem().isEmpty()) {
			Minecraft client = Minecraft.getInstance();
			graphics.renderTooltip(client.font, List.of(
							LABEL_BELT_ACCESSORY_TITLE.copy().withStyle(ChatFormatting.WHITE),
							LABEL_BELT_ACCESSORY_DESCRIPTION.copy().withStyle(ChatFormatting.GRAY)),
					Optional.empty(), mouseX, mouseY);
		}
		RenderSystem.enableDepthTest();
	}

	/**
	 * Returns the menu's own slot, whose x/y are what the screen positions; the unwrapped slot is
	 * used only to check the container type and index. Null means no armour column is shown or no
	 * legs slot was found.
	 */
	private static Slot findLegsSlot(AbstractContainerScreen<?> screen) {
		boolean showsArmorColumn = screen instanceof InventoryScreen
				|| (screen instanceof CreativeModeInventoryScreen creative && creative.isInventoryOpen());
		if (!showsArmorColumn) {
			return null;
		}
		for (Slot menuSlot : screen.getMenu().slots) {
			Slot slot = ModuleLayoutManager.unwrapSlot(menuSlot);
			if (slot.container instanceof Inventory && slot.getContainerSlot() == LEGS_ARMOR_CONTAINER_SLOT) {
				return menuSlot;
			}
		}
		return null;
	}

	/**
	 * First menu slot whose unwrapped form is the belt alias slot, or null if the menu has none.
	 */
	private static Slot findBeltAliasSlot(AbstractContainerScreen<?> screen) {
		for (Slot menuSlot : screen.getMenu().slots) {
			if (ModuleLayoutManager.unwrapSlot(menuSlot) instanceof BeltLegsAliasSlot) {
				return menuSlot;
			}
		}
		return null;
	}

	public static boolean isBeltAccessorySlotRevealed() {
		return beltAccessoryRevealed;
	}

	/**
	 * Half-open square test: the 16 px square covers x to x + 15, so a mouse exactly at x + 16 is
	 * outside.
	 */
	private static boolean withinSquare(int x, int y, int mouseX, int mouseY) {
		return mouseX >= x && mouseX < x + BELT_ACCESSORY_SLOT_SIZE
				&& mouseY >= y && mouseY < y + BELT_ACCESSORY_SLOT_SIZE;
	}

	/**
	 * Inventory-screen counterpart to the drawer and launcher part of render. It applies the
	 * layout itself, so it gives correct bounds even if it runs before render in a frame.
	 */
	public static void renderInventorySurface(AbstractContainerScreen<?> screen, GuiGraphics graphics) {
		AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) screen;
		int left = accessor.extraenvanter$getLeftPos();
		int top = accessor.extraenvanter$getTopPos();
		ModuleLayoutManager.applyLayout(screen);

		if (ControlDrawerState.isOpen()) {
			renderControlDrawer(screen, graphics, left, top);
		}

		renderCraftingUpgradeSlots(screen, graphics, left, top);
	}

	/**
	 * Draws one panel per module index from 0 to effectiveModuleCount - 1 that has an entry in the
	 * panel snapshot; indexes without bounds are skipped. A module in a merge group is drawn as
	 * the group's cell shape from its panel origin; any other module is drawn as a single
	 * rectangle.
	 */
	private static void renderModulePanels(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top) {
		ModuleLayoutManager.containerOf(screen).ifPresent(container -> {
			if (!container.isModuleInventoryEnabled()) {
				return;
			}

			Map<Integer, ModuleLayoutManager.ModuleBounds> panels = ModuleLayoutManager.panelSnapshot(screen, container);
			LayoutData panelLayout = container.layout().orElse(null);
			for (int moduleIndex = 0; moduleIndex < container.effectiveModuleCount(); moduleIndex++) {
				ModuleLayoutManager.ModuleBounds panel = panels.get(moduleIndex);
				if (panel == null) {
					continue;
				}

				int color = ModuleLayoutManager.moduleColor(container, moduleIndex);
				// Without a layout there is no merge information, so every panel falls back to a
				// plain rectangle.
				Optional<LayoutData.MergeGroup> group = panelLayout == null
						? Optional.empty()
						: panelLayout.mergeGroupOf(moduleIndex);
				if (group.isPresent()) {
					renderMergedPanel(graphics, left + panel.x(), top + panel.y(), group.get(), color);
				} else {
					renderModulePanel(graphics, left + panel.x(), top + panel.y(), panel.width(), panel.height(), color);
				}
			}
		});
	}

	/**
	 * Two paths. If the menu holds any active module slot, backgrounds are drawn at those slots'
	 * positions, tinted by the colour of the panel that owns the slot's module, and the slots
	 * render their own items. Otherwise 3x3 grids are drawn for each panel, with items read
	 * straight from the container.
	 */
	private static void renderModuleSlots(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top) {
		boolean hasAttachedSlots = false;
		// Keyed by identity so each container's panel snapshot is computed once per frame, however
		// many of its slots appear in the menu.
		Map<BeltBackedContainer, Map<Integer, ModuleLayoutManager.ModuleBounds>> panelSnapshots = new IdentityHashMap<>();
		for (Slot menuSlot : screen.getMenu().slots) {
			Slot slot = ModuleLayoutManager.unwrapSlot(menuSlot);
			if (!(slot instanceof BeltModuleSlot moduleSlot) || !slot.isActive()) {
				continue;
			}

			hasAttachedSlots = true;
			Map<Integer, ModuleLayoutManager.ModuleBounds> panels = panelSnapshots.computeIfAbsent(
					moduleSlot.container(), container -> ModuleLayoutManager.panelSnapshot(screen, container));
			// A module inside a merge group takes the colour of the group's owning panel, so every
			// slot in the merged shape shares one tint.
			int panelOwner = MergeGeometry.panelOwnerOf(
					moduleSlot.container().layout().orElse(null), moduleSlot.moduleIndex());
			// Slots whose owning panel has no bounds in the snapshot get no background.
			if (!panels.containsKey(panelOwner)) {
				continue;
			}

			renderModuleSlot(graphics, left + menuSlot.x, top + menuSlot.y,
					ModuleLayoutManager.moduleColor(moduleSlot.container(), panelOwner));
		}

		// Any attached slot means the menu draws the items itself; the manual grid below is only
		// for menus that carry no module slots.
		if (hasAttachedSlots) {
			return;
		}

		ModuleLayoutManager.containerOf(screen).ifPresent(container -> {
			if (!container.isModuleInventoryEnabled()) {
				return;
			}

			Font font = Minecraft.getInstance().font;
			Map<Integer, ModuleLayoutManager.ModuleBounds> panels = ModuleLayoutManager.panelSnapshot(screen, container);
			for (int moduleIndex = 0; moduleIndex < container.effectiveModuleCount(); moduleIndex++) {
				ModuleLayoutManager.ModuleBounds panel = panels.get(moduleIndex);
				if (panel == null) {
					continue;
				}

				int color = ModuleLayoutManager.moduleColor(container, moduleIndex);
				// Local index i maps to column i % 3 and row i / 3 at an 18 px pitch. Example: i =
				// 5 is column 2, row 1, an offset of (36, 18) past the padding. Module 2 then
				// reads container index 2 * 9 + 5 = 23.
				for (int localIndex = 0; localIndex < 9; localIndex++) {
					int slotX = left + panel.x() + ModuleLayoutManager.MODULE_PANEL_PADDING + (localIndex % 3) * 18;
					int slotY = top + panel.y() + ModuleLayoutManager.MODULE_PANEL_PADDING + (localIndex / 3) * 18;
					renderModuleSlot(graphics, slotX, slotY, color);

					ItemStack stack = container.getItem(moduleIndex * 9 + localIndex);
					if (!stack.isEmpty()) {
						graphics.renderItem(stack, slotX, slotY);
						graphics.renderItemDecorations(font, stack, slotX, slotY);
					}
				}
			}
		});
	}

	/**
	 * Called from renderDrawerMenu, so these backgrounds are clipped by the drawer's scissor
	 * region along with the rest of the menu body.
	 */
	private static void renderUpgradeSlots(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top) {
		for (Slot menuSlot : screen.getMenu().slots) {
			if (!(ModuleLayoutManager.unwrapSlot(menuSlot) instanceof UpgradeSlot) || !menuSlot.isActive()) {
				continue;
			}
			renderVanillaSlot(graphics, left + menuSlot.x, top + menuSlot.y);
		}
	}

	/**
	 * Only applies to the survival InventoryScreen when its menu has a 3x3 grid and a crafting
	 * panel is placed. The title is centred with floorDiv, so a 120 px panel and a 50 px title put
	 * the text 35 px in.
	 */
	private static void renderCraftingUpgradeSlots(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top) {
		if (!(screen instanceof InventoryScreen inventoryScreen)
				|| !ModuleLayoutManager.isCrafting3x3(screen.getMenu())
				|| !ModuleLayoutManager.hasCraftingPanel(inventoryScreen)) {
			return;
		}

		ModuleLayoutManager.CraftingSurface surface = ModuleLayoutManager.craftingSurface(inventoryScreen);
		ModuleLayoutManager.ModuleBounds area = surface.panel();
		int areaX = left + area.x();
		int areaY = top + area.y();
		// Falls back to a fixed accent when the screen has no belt container.
		int accent = ModuleLayoutManager.containerOf(screen)
				.map(ModuleLayoutManager::craftingPanelColor)
				.orElse(0xFF808080);
		renderCraftingPanelFrame(graphics, areaX, areaY, area.width(), area.height(), accent);
		int titleX = areaX + Math.floorDiv(area.width() - Minecraft.getInstance().font.width(LABEL_CRAFTING), 2);
		graphics.drawString(Minecraft.getInstance().font, LABEL_CRAFTING, titleX, top + surface.titleY(),
				themePalette().textMain(), false);

		// Grid cells are drawn only while active; result slots are drawn in either case.
		for (Slot slot : screen.getMenu().slots) {
			if (slot.container instanceof CraftingContainer && slot.isActive()) {
				renderVanillaSlot(graphics, left + slot.x, top + slot.y);
			} else if (slot instanceof ResultSlot) {
				renderVanillaSlot(graphics, left + slot.x, top + slot.y);
			}
		}

		ModuleLayoutManager.ModuleBounds arrow = surface.arrow();
		renderCraftingArrow(graphics, left + arrow.x(), top + arrow.y());
	}

	/**
	 * Draws the crafting panel for menus without their own crafting grid. Zero-sized bounds mean
	 * no panel, so nothing is drawn.
	 */
	private static void renderExternalCraftingLauncher(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top) {
		ModuleLayoutManager.ModuleBounds area = ModuleLayoutManager.craftingPanelBounds(screen);
		if (area.width() <= 0 || area.height() <= 0) {
			return;
		}

		int areaX = left + area.x();
		int areaY = top + area.y();
		int accent = ModuleLayoutManager.containerOf(screen)
				.map(ModuleLayoutManager::craftingPanelColor)
				.orElse(0xFF808080);
		renderCraftingPanelFrame(graphics, areaX, areaY, area.width(), area.height(), accent);
		int titleX = areaX + Math.floorDiv(area.width() - Minecraft.getInstance().font.width(LABEL_CRAFTING), 2);
		graphics.drawString(Minecraft.getInstance().font, LABEL_CRAFTING, titleX, areaY + 3, themePalette().textMain(), false);

		// If the menu holds real crafting or result slots, their backgrounds are drawn where they
		// sit. Otherwise a placeholder 3x3 grid at offset (7, 20) with an 18 px pitch and a result
		// cell at (100, 38) stand in; the arrow position is the same either way.
		boolean hasRealCraftingSlots = false;
		for (Slot menuSlot : screen.getMenu().slots) {
			Slot slot = ModuleLayoutManager.unwrapSlot(menuSlot);
			boolean craftingCell = slot instanceof ResultSlot || slot.container instanceof CraftingContainer;
			if (craftingCell && slot.isActive()) {
				hasRealCraftingSlots = true;
				renderVanillaSlot(graphics, left + menuSlot.x, top + menuSlot.y);
			}
		}
		if (!hasRealCraftingSlots) {
			int gridX = areaX + 7;
			int gridY = areaY + 20;
			for (int row = 0; row < 3; row++) {
				for (int column = 0; column < 3; column++) {
					renderVanillaSlot(graphics, gridX + column * 18, gridY + row * 18);
				}
			}
			renderVanillaSlot(graphics, areaX + 100, areaY + 38);
		}
		renderCraftingArrow(graphics, areaX + 76, areaY + 40);
	}

	/**
	 * 7x7 boxed marker: a 1px dot on row 2 and a 2px bar on rows 4 to 5, both in column 3.
	 * renderDrawerTooltips hit-tests this same bounds.
	 */
	private static void renderInfoIcon(GuiGraphics graphics, int x, int y) {
		ThemePalette theme = themePalette();
		int size = 7;
		drawOutline(graphics, x, y, size, size, theme.buttonBorder(), 1);
		graphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, theme.panelFill());
		graphics.fill(x + 3, y + 2, x + 4, y + 3, theme.textMain());
		graphics.fill(x + 3, y + 4, x + 4, y + 6, theme.textMain());
	}

	/**
	 * Shows at most one tooltip: the first drawer section whose info bounds are visible and
	 * contain the mouse. It returns right after drawing, so later sections are not checked.
	 */
	public static void renderDrawerTooltips(AbstractContainerScreen<?> screen, GuiGraphics graphics, int mouseX, int mouseY) {
		if (!ControlDrawerState.isOpen() || !ControlDrawerState.isMenuBodyExpanded()) {
			return;
		}
		AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) screen;
		int left = accessor.extraenvanter$getLeftPos();
		int top = accessor.extraenvanter$getTopPos();
		for (ModuleLayoutManager.DrawerSection section : ModuleLayoutManager.DrawerSection.values()) {
			ModuleLayoutManager.ModuleBounds info = ModuleLayoutManager.drawerSectionInfoBounds(screen, section);
			if (!ModuleLayoutManager.isDrawerRowVisible(screen, info)) {
				continue;
			}
			int x = left + info.x();
			int y = top + info.y();
			if (mouseX < x || mouseX >= x + info.width() || mouseY < y || mouseY >= y + info.height()) {
				continue;
			}
			// Keys come from the section's enum name in lower case; for example MODULE_COLOR gives
			// ".../info.module_color.title" and ".line1" to ".line3".
			String base = "gui.expandedinventory.drawer.info." + section.name().toLowerCase(Locale.ROOT);
			List<Component> lines = new ArrayList<>();
			lines.add(Component.translatable(base + ".title").withStyle(ChatFormatting.WHITE));
			for (int line = 1; line <= 3; line++) {
				String key = base + ".line" + line;
				Component text = Component.translatable(key);
				// An untranslated key resolves to the key text itself, so a line is added only if
				// the lang file defines it; sections can have zero to three body lines.
				if (!text.getString().equals(key)) {
					lines.add(text.copy().withStyle(ChatFormatting.GRAY));
				}
			}
			// With FTB Library loaded, lift the tooltip above its sidebar, which draws at Z=500.
			boolean liftAboveFtbSidebar = Platform.isModLoaded("ftblibrary");
			if (liftAboveFtbSidebar) {
				graphics.pose().pushPose();
				graphics.pose().translate(0.0, 0.0, TOOLTIP_Z_ABOVE_FTB_SIDEBAR);
			}
			graphics.renderComponentTooltip(Minecraft.getInstance().font, lines, mouseX, mouseY);
			if (liftAboveFtbSidebar) {
				graphics.pose().popPose();
			}
			return;
		}
	}

	/**
	 * Fills one row per entry of the arrow tables, one pixel high each, in a fixed colour that
	 * ignores the theme.
	 */
	private static void renderCraftingArrow(GuiGraphics graphics, int x, int y) {
		for (int row = 0; row < VANILLA_CRAFTING_ARROW_STARTS.length; row++) {
			int start = VANILLA_CRAFTING_ARROW_STARTS[row];
			int width = VANILLA_CRAFTING_ARROW_WIDTHS[row];
			graphics.fill(x + start, y + row, x + start + width, y + row + 1, VANILLA_CRAFTING_ARROW_COLOR);
		}
	}

	/**
	 * Layering order matters: shadow first, then the outline, body fill and a 1px highlight just
	 * inside the top edge. Last comes a divider at y + 12 from x + 3 to width - 3, under the title
	 * row, which the launcher draws at y + 3. Colours mix the accent with the theme at 55 %
	 * (border) and 42 % (fill, highlight).
	 */
	private static void renderCraftingPanelFrame(GuiGraphics graphics, int x, int y, int width, int height, int accent) {
		ThemePalette theme = themePalette();
		int border = mixColors(accent, theme.panelBorder(), 55);
		int fill = mixColors(accent, theme.panelFill(), 42);
		int highlight = mixColors(accent, theme.highlight(), 42);
		graphics.fill(x + 1, y + 1, x + width + 1, y + height + 1, PANEL_SHADOW);
		drawOutline(graphics, x, y, width, height, border, 1);
		graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fill);
		graphics.fill(x + 1, y + 1, x + width - 1, y + 1 + 1, highlight);
		graphics.fill(x + 3, y + 12, x + width - 3, y + 13, border);
	}

	/**
	 * Requires a belt container; without one nothing is drawn, not even the frame. The title
	 * button is always drawn, and the menu body only while it is expanded.
	 */
	private static void renderControlDrawer(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top) {
		Optional<BeltBackedContainer> containerOptional = ModuleLayoutManager.containerOf(screen);
		if (containerOptional.isEmpty()) {
			return;
		}
		BeltBackedContainer container = containerOptional.get();

		ModuleLayoutManager.ModuleBounds drawer = ModuleLayoutManager.controlDrawerBounds(screen);
		int x = left + drawer.x();
		int y = top + drawer.y();
		renderColorPaletteFrame(graphics, x, y, drawer.width(), drawer.height());
		ThemePalette theme = themePalette();
		// Two 2px resize handles sit just inside the left and right edges and turn full highlight
		// while the width is being dragged.
		int resizeHandleAccent = ControlDrawerState.isDraggingWidth()
				? theme.highlight()
				: mixColors(theme.buttonBorder(), theme.highlight(), 55);
		graphics.fill(x + drawer.width() - 3, y + 2, x + drawer.width() - 1, y + drawer.height() - 2,
				resizeHandleAccent);
		graphics.fill(x + 1, y + 2, x + 3, y + drawer.height() - 2,
				resizeHandleAccent);

		renderDrawerTitle(screen, graphics, left, top);

		if (ControlDrawerState.isMenuBodyExpanded()) {
			boolean hasScrollbar = ControlDrawerState.maxScroll() > 0;
			int scissorX1 = x + 4;
			int scissorY1 = y + ModuleLayoutManager.DRAWER_SCROLL_VIEWPORT_TOP_OFFSET;
			// With a scrollbar, the clip ends 1px before the track, which starts 3px plus the
			// track width in from the right edge; without one, it ends 4px in. This matches the
			// 4px left inset.
			int scissorX2 = hasScrollbar ? (x + drawer.width() - 3 - ModuleLayoutManager.DRAWER_SCROLLBAR_TRACK_WIDTH - 1) : (x + drawer.width() - 4);
			int scissorY2 = y + drawer.height() - ModuleLayoutManager.DRAWER_SCROLL_BOTTOM_PADDING;
			// An empty or inverted clip region (a very small drawer) skips the body entirely
			// instead of enabling a degenerate scissor.
			if (scissorX2 > scissorX1 && scissorY2 > scissorY1) {
				graphics.enableScissor(scissorX1, scissorY1, scissorX2, scissorY2);
				// The finally block pops the scissor even if a body draw throws, so later draws in
				// the frame are not left clipped.
				try {
					renderDrawerMenu(screen, graphics, left, top, container);
				} finally {
					graphics.disableScissor();
				}
			}
			if (hasScrollbar) {
				renderDrawerScrollbar(graphics, left, top, drawer);
			}
		}
	}

	/**
	 * Thumb length scales with the visible fraction: trackHeight² / (trackHeight + maxScroll), at
	 * least 14. Example: track 100 and maxScroll 100 give 100 * 100 / 200 = 50. Scroll 40 then
	 * places the thumb (100 - 50) * 40 / 100 = 20 px down. Tracks of 10 px or less are not drawn.
	 */
	private static void renderDrawerScrollbar(GuiGraphics graphics, int left, int top,
			ModuleLayoutManager.ModuleBounds drawer) {
		int trackX = left + drawer.x() + drawer.width() - ModuleLayoutManager.DRAWER_SCROLLBAR_TRACK_GAP
				- ModuleLayoutManager.DRAWER_SCROLLBAR_TRACK_WIDTH;
		int trackY = top + drawer.y() + ModuleLayoutManager.DRAWER_SCROLL_VIEWPORT_TOP_OFFSET;
		int trackHeight = drawer.height() - ModuleLayoutManager.DRAWER_SCROLL_VIEWPORT_TOP_OFFSET - ModuleLayoutManager.DRAWER_SCROLL_BOTTOM_PADDING;
		if (trackHeight <= 10) {
			return;
		}
		ThemePalette theme = themePalette();
		graphics.fill(trackX, trackY, trackX + ModuleLayoutManager.DRAWER_SCROLLBAR_TRACK_WIDTH, trackY + trackHeight, 0x88000000);
		graphics.fill(trackX + 1, trackY, trackX + ModuleLayoutManager.DRAWER_SCROLLBAR_TRACK_WIDTH - 1, trackY + trackHeight,
				theme.panelFill());

		int maxScroll = ControlDrawerState.maxScroll();
		int scroll = ControlDrawerState.scrollOffset();
		int thumbHeight = Math.max(14, trackHeight * trackHeight / (trackHeight + maxScroll));
		// Math.max(1, maxScroll) keeps the division defined even at zero scroll range.
		int thumbY = trackY + (trackHeight - thumbHeight) * scroll / Math.max(1, maxScroll);
		boolean isDragging = ControlDrawerState.isDraggingScrollbar();
		int thumbBorder = isDragging ? theme.highlight() : mixColors(theme.buttonBorder(), theme.highlight(), 55);
		int thumbFill = isDragging ? theme.highlight() : mixColors(theme.button(), theme.highlight(), 55);
		graphics.fill(trackX, thumbY, trackX + ModuleLayoutManager.DRAWER_SCROLLBAR_TRACK_WIDTH, thumbY + thumbHeight, thumbBorder);
		graphics.fill(trackX + 1, thumbY + 1, trackX + ModuleLayoutManager.DRAWER_SCROLLBAR_TRACK_WIDTH - 1, thumbY + thumbHeight - 1, thumbFill);
	}

	private static void renderDrawerTitle(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top) {
		ModuleLayoutManager.ModuleBounds bounds = ModuleLayoutManager.drawerTitleBounds(screen);
		// The suffix arrow reflects the body state: down while expanded, right while collapsed.
		String arrow = ControlDrawerState.isMenuBodyExpanded() ? " ▼" : " ▶";
		Component label = Component.translatable("gui.expandedinventory.drawer.menu").append(arrow);
		renderTextButton(graphics, left, top, bounds, label, true);
	}

	/**
	 * Besides drawing, this syncs EditModeState. In single-select mode, when neither the crafting
	 * colour is being edited nor a drag is running, a change in the selector's module moves the
	 * colour editor and the single selection to it. So this draw pass writes state every frame.
	 */
	private static void renderDrawerMenu(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top,
			BeltBackedContainer container) {
		renderSectionLabel(screen, graphics, left, top, ModuleLayoutManager.DrawerSection.MODULE, "gui.expandedinventory.drawer.section.module");
		int selectedModule = renderModuleSelector(screen, graphics, left, top, container);

		if (!ControlDrawerState.isMultiSelectMode() && !EditModeState.isEditingCraftingColor()
				&& EditModeState.colorEditingModuleIndex() != selectedModule && !EditModeState.isDragging()) {
			EditModeState.selectColorEditor(selectedModule);
			EditModeState.selectSingleModule(selectedModule);
		}
		renderTextButton(graphics, left, top, ModuleLayoutManager.drawerEditToggleBounds(screen), LABEL_EDIT,
				EditModeState.isActive());
		renderTextButton(graphics, left, top, ModuleLayoutManager.drawerModuleInventoryToggleBounds(screen),
				LABEL_MODULE_INVENTORY, container.isModuleInventoryEnabled());
		// The "selected" look here means the crafting panel is shown, so the disabled flag is
		// inverted.
		boolean craftingDisabled = EditModeState.isModuleDisabled(LayoutData.CRAFTING_PANEL_INDEX);
		renderTextButton(graphics, left, top, ModuleLayoutManager.drawerCraftingToggleBounds(screen),
				LABEL_CRAFTING_TOGGLE, !craftingDisabled);
		boolean isSelectedDisabled = EditModeState.isModuleDisabled(selectedModule);
		renderTextButton(graphics, left, top, ModuleLayoutManager.drawerDisableToggleBounds(screen),
				LABEL_MODULE_VISIBLE, !isSelectedDisabled);
		renderUpgradeLabel(screen, graphics, left, top);
		renderUpgradeSlots(screen, graphics, left, top);
		ModuleLayoutManager.ModuleBounds multiSelectToggle = ModuleLayoutManager.drawerMultiSelectToggleBounds(screen);
		boolean multiSelectOpen = ControlDrawerState.isMultiSelectMode();
		if (multiSelectOpen) {
			// Tray: subtle tone + 1px border hugging the section; ends under the merge
			// buttons' bottom pad. Renders before the button so the button paints over it.
			renderSelectionTray(graphics, left, top, multiSelectToggle,
					ModuleLayoutManager.drawerMergeToggleBounds(screen));
		}
		renderTextButton(graphics, left, top, multiSelectToggle, LABEL_MULTI_SELECT, multiSelectOpen);
		// Folder affordance that distinguishes a drawer toggle from ordinary button
		// controls; it points down while the tray is open.
		renderDisclosureChevron(graphics, left, top, multiSelectToggle, multiSelectOpen);
		if (multiSelectOpen) {
			// Grayed instead of hidden when a merge/split would be a no-op.
			renderActionButton(graphics, left, top, ModuleLayoutManager.drawerMergeToggleBounds(screen),
					LABEL_MERGE, isMergeSelectionMergeable(container));
			renderActionButton(graphics, left, top, ModuleLayoutManager.drawerSplitToggleBounds(screen),
					LABEL_SPLIT, isMergeSelectionSplittable(container));
		}
		// Undo and redo stay visible but grayed when LayoutHistoryState has nothing in that
		// direction.
		renderActionButton(graphics, left, top, ModuleLayoutManager.historyUndoBounds(screen),
				LABEL_HISTORY_BACK, LayoutHistoryState.canUndo());
		renderActionButton(graphics, left, top, ModuleLayoutManager.historyRedoBounds(screen),
				LABEL_HISTORY_FORWARD, LayoutHistoryState.canRedo());

		renderSectionLabel(screen, graphics, left, top, ModuleLayoutManager.DrawerSection.MODULE_COLOR, "gui.expandedinventory.drawer.section.module_color");
		renderColorPicker(screen, graphics, left, top);
		// RESET gets no button here. The LAYOUT section label is emitted just before BALANCED, so
		// the label's place in the list depends on enum order. Only CUSTOM can appear selected,
		// and only while the layout has custom placement on.
		for (LayoutPreset preset : LayoutPreset.values()) {
			if (preset == LayoutPreset.RESET) {
				continue;
			}
			if (preset == LayoutPreset.BALANCED) {
				renderSectionLabel(screen, graphics, left, top, ModuleLayoutManager.DrawerSection.LAYOUT,
						"gui.expandedinventory.drawer.section.layout");
			}
			renderTextButton(graphics, left, top, ModuleLayoutManager.layoutPresetBounds(screen, preset),
					layoutPresetLabel(preset),
					preset == LayoutPreset.CUSTOM
							&& container.layout().map(LayoutData::isCustomPlacementEnabled).orElse(false));
		}

		renderSectionLabel(screen, graphics, left, top, ModuleLayoutManager.DrawerSection.PRESETS, "gui.expandedinventory.drawer.section.presets");
		boolean customPlacement = container.layout().map(LayoutData::isCustomPlacementEnabled).orElse(false);
		int customLayoutSlot = ControlDrawerState.selectedCustomLayoutSlot();
		// Three saved-layout slots labelled 1 to 3; the one ControlDrawerState has selected is
		// highlighted.
		for (int slot = 0; slot < 3; slot++) {
			boolean selected = slot == customLayoutSlot;
			renderTextButton(graphics, left, top, ModuleLayoutManager.savedCustomLayoutSlotBounds(screen, slot),
					Component.literal(Integer.toString(slot + 1)), selected);
		}
		// Load is highlighted only when the selected slot holds a layout saved for the current
		// module count; Save is highlighted while custom placement is on. Both use the selected
		// style as an availability cue.
		boolean savedCustomLayout = ClientPersonalSettings.hasLayout(customLayoutSlot,
				container.effectiveModuleCount());
		renderTextButton(graphics, left, top, ModuleLayoutManager.saveCustomLayoutBounds(screen),
				Component.translatable("gui.expandedinventory.drawer.action.save"), customPlacement);
		renderTextButton(graphics, left, top, ModuleLayoutManager.loadCustomLayoutBounds(screen),
				Component.translatable("gui.expandedinventory.drawer.action.load"), savedCustomLayout);

		renderSectionLabel(screen, graphics, left, top, ModuleLayoutManager.DrawerSection.APPEARANCE,
				"gui.expandedinventory.drawer.section.appearance");
		// One button per theme value; the active theme is highlighted.
		for (PersonalSettingsData.Theme theme : PersonalSettingsData.Theme.values()) {
			renderTextButton(graphics, left, top, ModuleLayoutManager.themeButtonBounds(screen, theme),
					themeLabel(theme), ClientPersonalSettings.theme() == theme);
		}
		ModuleLayoutManager.ModuleBounds menuColorToggle = ModuleLayoutManager.menuColorToggleBounds(screen);
		renderTextButton(graphics, left, top, menuColorToggle,
				LABEL_MENU_COLOR, ControlDrawerState.isMenuColorOpen());
		renderDisclosureChevron(graphics, left, top, menuColorToggle, ControlDrawerState.isMenuColorOpen());
		if (ControlDrawerState.isMenuColorOpen()) {
			renderMenuColorControls(screen, graphics, left, top);
		}
	}

	/**
	 * The label text sits 4px in. A 1px rule runs from 4px after the text to 3px before the info
	 * icon, at y + 4, about mid-height of the text. The icon uses the same info bounds that
	 * renderDrawerTooltips hit-tests.
	 */
	private static void renderSectionLabel(
			AbstractContainerScreen<?> screen,
			GuiGraphics graphics,
			int left,
			int top,
			ModuleLayoutManager.DrawerSection section,
			String translationKey) {
		ModuleLayoutManager.ModuleBounds bounds = ModuleLayoutManager.drawerSectionLabelBounds(screen, section);
		Component label = Component.translatable(translationKey);
		int y = top + bounds.y() + 1;
		int textWidth = Minecraft.getInstance().font.width(label);
		int textX = left + bounds.x() + 4;
		ModuleLayoutManager.ModuleBounds info = ModuleLayoutManager.drawerSectionInfoBounds(screen, section);
		graphics.fill(textX + textWidth + 4, y + 4, left + info.x() - 3, y + 5,
				themePalette().buttonBorder());
		renderInfoIcon(graphics, left + info.x(), top + info.y());
		graphics.drawString(Minecraft.getInstance().font, label, textX, y, themePalette().textMuted(),
				false);
	}

	/**
	 * Label centred in its bounds with floorDiv; text wider than the bounds gives a negative
	 * offset and starts left of them.
	 */
	private static void renderUpgradeLabel(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top) {
		ModuleLayoutManager.ModuleBounds labelBounds = ModuleLayoutManager.upgradeLabelBounds(screen);
		int textX = left + labelBounds.x() + Math.floorDiv(labelBounds.width()
				- Minecraft.getInstance().font.width(LABEL_BELT_UPGRADES), 2);
		graphics.drawString(Minecraft.getInstance().font, LABEL_BELT_UPGRADES,
				textX, top + labelBounds.y(), themePalette().textMuted(), false);
	}

	/**
	 * The label shows the selection 1-based and the total as Math.max(1, count), so a container
	 * reporting zero modules still reads as "of 1". The selection is returned for
	 * renderDrawerMenu's sync step.
	 */
	private static int renderModuleSelector(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top, BeltBackedContainer container) {
		int moduleCount = container.effectiveModuleCount();
		int selectedModule = ControlDrawerState.selectedModule(moduleCount);
		renderTextButton(graphics, left, top, ModuleLayoutManager.previousModuleButtonBounds(screen), Component.literal("<"), false);
		renderTextButton(graphics, left, top, ModuleLayoutManager.nextModuleButtonBounds(screen), Component.literal(">"), false);

		ModuleLayoutManager.ModuleBounds labelBounds = ModuleLayoutManager.moduleSelectorLabelBounds(screen);
		Component label = Component.translatable("gui.expandedinventory.drawer.module_selector", selectedModule + 1,
				Math.max(1, moduleCount));
		int textX = left + labelBounds.x() + Math.floorDiv(labelBounds.width() - Minecraft.getInstance().font.width(label), 2);
		graphics.drawString(Minecraft.getInstance().font, label, textX, top + labelBounds.y() + 4,
				themePalette().textMain(), false);
		return selectedModule;
	}

	/**
	 * While the press is inside this button's bounds (checked in screen-local coordinates), it
	 * shrinks 1px on every side to look pushed. Math.max(1, ...) keeps the size positive. Text is
	 * truncated to width - 6 and vertically centred for an 8 px line: a 14 px tall button puts it
	 * 3 px down, and never less than 1.
	 */
	private static void renderTextButton(GuiGraphics graphics, int left, int top, ModuleLayoutManager.ModuleBounds bounds, Component label, boolean selected) {
		boolean pressed = ControlDrawerState.isPressedInside(bounds.x(), bounds.y(), bounds.width(), bounds.height());
		int inset = pressed ? 1 : 0;
		int width = Math.max(1, bounds.width() - inset * 2);
		int height = Math.max(1, bounds.height() - inset * 2);
		int x = left + bounds.x() + inset;
		int y = top + bounds.y() + inset;
		ThemePalette theme = themePalette();
		graphics.fill(x, y, x + width, y + height, selected ? theme.selectedButton() : theme.button());
		drawOutline(graphics, x, y, width, height, selected ? theme.highlight() : theme.buttonBorder(),
				1);
		Component fittedLabel = fitLabel(label, Math.max(1, width - 6));
		int textX = x + Math.floorDiv(width - Minecraft.getInstance().font.width(fittedLabel), 2);
		int textY = y + Math.max(1, Math.floorDiv(height - 8, 2));
		graphics.drawString(Minecraft.getInstance().font, fittedLabel, textX, textY,
				selected ? theme.highlight() : theme.textMain(), false);
	}

	// Grayed-out button for currently unavailable drawer actions.
	private static void renderActionButton(GuiGraphics graphics, int left, int top,
			ModuleLayoutManager.ModuleBounds bounds, Component label, boolean enabled) {
		// Enabled buttons are plain unselected text buttons. Disabled ones skip the press inset,
		// blend fill and border 60 % toward drawerInner, and use muted text.
		if (enabled) {
			renderTextButton(graphics, left, top, bounds, label, false);
			return;
		}
		ThemePalette theme = themePalette();
		int x = left + bounds.x();
		int y = top + bounds.y();
		int width = bounds.width();
		int height = bounds.height();
		graphics.fill(x, y, x + width, y + height, mixColors(theme.button(), theme.drawerInner(), 60));
		drawOutline(graphics, x, y, width, height, mixColors(theme.buttonBorder(), theme.drawerInner(), 60), 1);
		Component fitted = fitLabel(label, Math.max(1, width - 6));
		int textX = x + Math.floorDiv(width - Minecraft.getInstance().font.width(fitted), 2);
		int textY = y + Math.max(1, Math.floorDiv(height - 8, 2));
		graphics.drawString(Minecraft.getInstance().font, fitted, textX, textY, theme.textMuted(), false);
	}

	// Folder-style (closed: points right, open: points down) disclosure marker whose tip shows which
	// way the drawer will unfold.
	private static void renderDisclosureChevron(GuiGraphics graphics, int left, int top,
			ModuleLayoutManager.ModuleBounds toggle, boolean open) {
		// The marker is centred 8px in from the toggle's right edge. Three fills shrink to a
		// point: open gives rows 5, 3 and 1 px wide stepping down; closed gives columns 5, 3 and 1
		// px tall stepping right. Zero-sized toggle bounds draw nothing.
		if (toggle.width() <= 0 || toggle.height() <= 0) {
			return;
		}
		ThemePalette theme = themePalette();
		int color = open ? theme.highlight() : theme.textMain();
		int cx = left + toggle.x() + toggle.width() - 8;
		int cy = top + toggle.y() + Math.floorDiv(toggle.height(), 2);
		for (int step = 0; step < 3; step++) {
			if (open) { // tip down
				graphics.fill(cx - 2 + step, cy - 1 + step, cx + 3 - step, cy + step, color);
			} else { // tip right
				graphics.fill(cx - 1 + step, cy - 2 + step, cx + step, cy + 3 - step, color);
			}
		}
	}

	// Selection-tray backdrop: spans the toggle's width (inset by 1px) and stops just under the
	// merge/split buttons' bottom pad. Drawn before its buttons so it sits behind them.
	private static void renderSelectionTray(GuiGraphics graphics, int left, int top,
			ModuleLayoutManager.ModuleBounds toggle, ModuleLayoutManager.ModuleBounds firstButton) {
		if (firstButton.width() <= 0) {
			return; // no action button row present
		}
		ThemePalette theme = themePalette();
		int pad = ModuleLayoutManager.SELECTION_TRAY_PADDING;
		// Starts 1px above the toggle's bottom edge so the tray's top border runs under the
		// toggle's own outline; the fill is the button colour darkened 30 % toward black.
		int x = left + toggle.x() + 1;
		int y = top + toggle.y() + toggle.height() - 1;
		int width = toggle.width() - 2;
		int bottom = top + firstButton.y() + firstButton.height() + pad;
		graphics.fill(x, y, x + width, bottom, mixColors(theme.button(), 0xFF000000, 30));
		drawOutline(graphics, x, y, width, bottom - y, theme.buttonBorder(), 1);
	}

	// Enabled iff at least one edit target belongs to a merge group.
	private static boolean isMergeSelectionSplittable(BeltBackedContainer container) {
		// With no layout there are no merge groups, so split is unavailable.
		return container.layout()
				.map(layout -> EditModeState.editTargetIndices().stream().anyMatch(layout::isMerged))
				.orElse(false);
	}

	// Enabled iff the selection, expanded to whole merge groups and without the crafting panel,
	// covers two to six modules.
	private static boolean isMergeSelectionMergeable(BeltBackedContainer container) {
		// Example: selecting module 1 from group {1, 2} plus module 4 expands to {1, 2, 4}, size
		// 3, so merging is offered. A selection of one member of a group with no other module
		// expands only to that group, and a full group re-selected alone counts as its member
		// count.
		return container.layout().map(layout -> {
			Set<Integer> expanded = new LinkedHashSet<>();
			for (int selected : EditModeState.editTargetIndices()) {
				if (selected == LayoutData.CRAFTING_PANEL_INDEX) {
					continue;
				}
				layout.mergeGroupOf(selected).ifPresentOrElse(
						group -> expanded.addAll(group.members()),
						() -> expanded.add(selected));
			}
			return expanded.size() >= 2
					&& expanded.size() <= 6;
		}).orElse(false);
	}

	/**
	 * The switch covers every preset value, so adding a preset requires a label key here.
	 */
	private static Component layoutPresetLabel(LayoutPreset preset) {
		return Component.translatable(switch (preset) {
			case BALANCED -> "gui.expandedinventory.drawer.preset.balanced";
			case ALL_LEFT -> "gui.expandedinventory.drawer.preset.all_left";
			case ALL_RIGHT -> "gui.expandedinventory.drawer.preset.all_right";
			case CUSTOM -> "gui.expandedinventory.drawer.preset.custom";
			case RESET -> "gui.expandedinventory.drawer.preset.reset";
		});
	}

	private static Component themeLabel(PersonalSettingsData.Theme theme) {
		return Component.translatable(switch (theme) {
			case GRAY -> "gui.expandedinventory.drawer.theme.gray";
			case LIGHT -> "gui.expandedinventory.drawer.theme.light";
			case DARK -> "gui.expandedinventory.drawer.theme.dark";
		});
	}

	/**
	 * Three passes over the cells: all shadows, then all fills, then edges. A later cell's shadow
	 * therefore never lands on an earlier cell's fill. Each cell spans cellSpan + 2 * pad but
	 * cells are placed cellSpan apart, so neighbours overlap by 2 * pad and their fills join
	 * seamlessly.
	 */
	private static void renderMergedPanel(GuiGraphics graphics, int panelX, int panelY, LayoutData.MergeGroup group, int accent) {
		PanelTones tones = panelTones(accent);
		int darkAccent = tones.dark();
		int lightAccent = tones.light();
		int fill = tones.fill();

		int cellSpan = ModuleLayoutManager.MODULE_GRID_PX;
		int pad = ModuleLayoutManager.MODULE_PANEL_PADDING;
		for (LayoutData.MergeCell cell : group.cells()) {
			int cellX = panelX + cell.column() * cellSpan;
			int cellY = panelY + cell.row() * cellSpan;
			int cellW = cellSpan + 2 * pad;
			int cellH = cellSpan + 2 * pad;
			graphics.fill(cellX + 1, cellY + 1, cellX + cellW + 1, cellY + cellH + 1, PANEL_SHADOW);
		}

		for (LayoutData.MergeCell cell : group.cells()) {
			int cellX = panelX + cell.column() * cellSpan;
			int cellY = panelY + cell.row() * cellSpan;
			int cellW = cellSpan + 2 * pad;
			int cellH = cellSpan + 2 * pad;
			graphics.fill(cellX, cellY, cellX + cellW, cellY + cellH, fill);
		}

		for (LayoutData.MergeCell cell : group.cells()) {
			int cellX = panelX + cell.column() * cellSpan;
			int cellY = panelY + cell.row() * cellSpan;
			int cellW = cellSpan + 2 * pad;
			int cellH = cellSpan + 2 * pad;
			int column = cell.column();
			int row = cell.row();
			// Edges are drawn only where the neighbouring grid position is not part of the group.
			// In an L of cells (0,0), (1,0), (0,1), cell (1,0) gets top, right and bottom edges,
			// while cell (0,0) gets top and left only. The light strip goes only on cells with an
			// exposed top.
			boolean top = !group.occupies(column, row - 1);
			boolean bottom = !group.occupies(column, row + 1);
			boolean left = !group.occupies(column - 1, row);
			boolean right = !group.occupies(column + 1, row);

			if (top) {
				graphics.fill(cellX, cellY, cellX + cellW, cellY + 1, darkAccent);
				graphics.fill(cellX + 1, cellY + 1, cellX + cellW - 1, cellY + 1 + 1, lightAccent);
			}
			if (bottom) {
				graphics.fill(cellX, cellY + cellH - 1, cellX + cellW, cellY + cellH, darkAccent);
			}
			if (left) {
				graphics.fill(cellX, cellY, cellX + 1, cellY + cellH, darkAccent);
			}
			if (right) {
				graphics.fill(cellX + cellW - 1, cellY, cellX + cellW, cellY + cellH, darkAccent);
			}
		}
	}

	/**
	 * Same layering as the crafting frame, without the title divider.
	 */
	private static void renderModulePanel(GuiGraphics graphics, int x, int y, int width, int height, int accent) {
		PanelTones tones = panelTones(accent);
		int darkAccent = tones.dark();
		int lightAccent = tones.light();
		int fill = tones.fill();
		graphics.fill(x + 1, y + 1, x + width + 1, y + height + 1, PANEL_SHADOW);
		drawOutline(graphics, x, y, width, height, darkAccent, 1);
		graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fill);
		graphics.fill(x + 1, y + 1, x + width - 1, y + 1 + 1, lightAccent);
	}

	private record PanelTones(int dark, int light, int fill) {
	}

	/**
	 * The one special-cased accent returns the fixed tones; any other accent is mixed with the
	 * current theme at 55 % for the border and 42 % for highlight and fill.
	 */
	private static PanelTones panelTones(int accent) {
		if (accent == 0xFFC6C6C6) {
			return VANILLA_PANEL_TONES;
		}
		ThemePalette theme = themePalette();
		return new PanelTones(mixColors(accent, theme.panelBorder(), 55),
				mixColors(accent, theme.highlight(), 42),
				mixColors(accent, theme.panelFill(), 42));
	}

	/**
	 * Draws the 18x18 background only; items come from the slot itself or from the fallback grid.
	 * The special accent uses the inventory sheet. Otherwise the tones come from the cache: a full
	 * border square, a darker top and left edge, a highlighted bottom and right edge, and a 16x16
	 * fill laid down last.
	 */
	private static void renderModuleSlot(GuiGraphics graphics, int x, int y, int accent) {
		if (accent == 0xFFC6C6C6) {
			graphics.blit(INVENTORY_TEXTURE, x - 1, y - 1, 97, 17, 18, 18);
			return;
		}
		// Recomputed only when the accent changes between calls; panels drawn in turn with
		// different accents rebuild the cache each time.
		if (accent != cachedSlotAccent) {
			ThemePalette theme = themePalette();
			cachedSlotAccent = accent;
			cachedSlotBorder = mixColors(accent, theme.slotBorder(), 62);
			cachedSlotFill = mixColors(accent, theme.slotFill(), 48);
			cachedSlotHighlight = mixColors(accent, theme.highlight(), 35);
			cachedSlotBorderTop = mixColors(cachedSlotBorder, theme.drawerOuter(), 45);
			cachedSlotBorderLeft = cachedSlotBorderTop;
		}
		graphics.fill(x - 1, y - 1, x + 17, y + 17, cachedSlotBorder);
		graphics.fill(x - 1, y - 1, x + 17, y, cachedSlotBorderTop);
		graphics.fill(x - 1, y, x, y + 17, cachedSlotBorderLeft);
		graphics.fill(x, y + 16, x + 17, y + 17, cachedSlotHighlight);
		graphics.fill(x + 16, y, x + 17, y + 17, cachedSlotHighlight);
		graphics.fill(x, y, x + 16, y + 16, cachedSlotFill);
	}

	/**
	 * Used for crafting, upgrade and belt slots, which carry no module accent. The GRAY theme uses
	 * the inventory sheet; other themes use flat fills, with a 1px drawerOuter line along the
	 * inner top and left and a highlight along the inner bottom and right.
	 */
	private static void renderVanillaSlot(GuiGraphics graphics, int x, int y) {
		if (ClientPersonalSettings.theme() == PersonalSettingsData.Theme.GRAY) {
			graphics.blit(INVENTORY_TEXTURE, x - 1, y - 1, 97, 17, 18, 18);
			return;
		}
		ThemePalette theme = themePalette();
		graphics.fill(x - 1, y - 1, x + 17, y + 17, theme.slotBorder());
		graphics.fill(x, y, x + 16, y + 16, theme.slotFill());
		graphics.fill(x, y, x + 16, y + 1, theme.drawerOuter());
		graphics.fill(x, y, x + 1, y + 16, theme.drawerOuter());
		graphics.fill(x, y + 15, x + 16, y + 16, theme.highlight());
		graphics.fill(x + 15, y, x + 16, y + 16, theme.highlight());
	}

	/**
	 * Both branches leave the four corner pixels undrawn, because the outer edges stop 1px short
	 * of each corner. The GRAY branch stretches single texels of the inventory sheet (1x1 source
	 * regions on a 256x256 sheet) over the body, the 2px bevels and the 1px outer border.
	 */
	private static void renderVanillaFrame(GuiGraphics graphics, int x, int y, int width, int height) {
		if (ClientPersonalSettings.theme() == PersonalSettingsData.Theme.GRAY) {
			graphics.blit(INVENTORY_TEXTURE, x + 1, y + 1, width - 2, height - 2, 4.0F, 4.0F, 1, 1, 256, 256);
			graphics.blit(INVENTORY_TEXTURE, x + 1, y + 1, width - 2, 2, 1.0F, 80.0F, 1, 1, 256, 256);
			graphics.blit(INVENTORY_TEXTURE, x + 1, y + 1, 2, height - 2, 1.0F, 80.0F, 1, 1, 256, 256);
			graphics.blit(INVENTORY_TEXTURE, x + 1, y + height - 3, width - 2, 2, 174.0F, 80.0F, 1, 1, 256, 256);
			graphics.blit(INVENTORY_TEXTURE, x + width - 3, y + 1, 2, height - 2, 174.0F, 80.0F, 1, 1, 256, 256);
			graphics.blit(INVENTORY_TEXTURE, x + 1, y, width - 2, 1, 0.0F, 80.0F, 1, 1, 256, 256);
			graphics.blit(INVENTORY_TEXTURE, x + 1, y + height - 1, width - 2, 1, 0.0F, 80.0F, 1, 1, 256, 256);
			graphics.blit(INVENTORY_TEXTURE, x, y + 1, 1, height - 2, 0.0F, 80.0F, 1, 1, 256, 256);
			graphics.blit(INVENTORY_TEXTURE, x + width - 1, y + 1, 1, height - 2, 0.0F, 80.0F, 1, 1, 256, 256);
			return;
		}
		ThemePalette theme = themePalette();
		graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, theme.panelFill());
		graphics.fill(x + 1, y + 1, x + width - 1, y + 3, theme.highlight());
		graphics.fill(x + 1, y + 1, x + 3, y + height - 1, theme.highlight());
		graphics.fill(x + 1, y + height - 3, x + width - 1, y + height - 1, theme.panelBorder());
		graphics.fill(x + width - 3, y + 1, x + width - 1, y + height - 1, theme.panelBorder());
		graphics.fill(x + 1, y, x + width - 1, y + 1, theme.panelOuter());
		graphics.fill(x + 1, y + height - 1, x + width - 1, y + height, theme.panelOuter());
		graphics.fill(x, y + 1, x + 1, y + height - 1, theme.panelOuter());
		graphics.fill(x + width - 1, y + 1, x + width, y + height - 1, theme.panelOuter());
	}

	/**
	 * In edit mode, every panel with bounds is outlined around its tile footprint; merged groups
	 * give several tiles that PanelTiles joins into one outline. In multi-select mode, the
	 * selected tiles also get a tint, a thicker accent outline and a checkbox on every visible
	 * panel.
	 */
	private static void renderEditFrames(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top) {
		ModuleLayoutManager.containerOf(screen).ifPresent(container -> {
			if (!container.isModuleInventoryEnabled()) {
				return;
			}
			LayoutData layout = container.layout().orElse(null);
			// One bounds lookup per module feeds both the per-tile outlines and the selected set.
			Map<Integer, ModuleLayoutManager.ModuleBounds> panels = ModuleLayoutManager.panelSnapshot(screen, container);
			boolean multiSelect = ControlDrawerState.isMultiSelectMode();
			List<PanelTiles.Rect> selectedTiles = new ArrayList<>();
			// Each panel's footprint, merged groups included, is outlined from its tiles;
			// focused panels are outlined in white.
			for (int index = 0; index < container.effectiveModuleCount(); index++) {
				ModuleLayoutManager.ModuleBounds bounds = panels.get(index);
				if (bounds == null) {
					continue;
				}
				List<PanelTiles.Rect> tiles = ModuleLayoutManager.panelTilesOf(layout, index, bounds);
				// Because && binds tighter than ||, a panel is white if its colour is being edited
				// or it is being dragged, or if it is selected outside multi-select mode. In
				// multi-select mode, selected panels keep their own colour and get the accent
				// overlay instead.
				boolean focused = EditModeState.colorEditingModuleIndex() == index
						|| EditModeState.draggingModuleIndex() == index
						|| !multiSelect && EditModeState.isModuleSelected(index);
				drawTileOutline(graphics, left, top, tiles,
						focused ? 0xFFFFFFFF : ModuleLayoutManager.moduleColor(container, index), 1);
				if (multiSelect && EditModeState.isModuleSelected(index)) {
					selectedTiles.addAll(tiles);
				}
			}

			ModuleLayoutManager.ModuleBounds crafting = ModuleLayoutManager.craftingPanelBounds(screen);
			// The crafting panel joins the edit overlays only when the container has the crafting
			// upgrade and the panel has non-empty bounds.
			boolean craftingVisible = container.hasCraftingUpgrade() && crafting.width() > 0 && crafting.height() > 0;
			if (craftingVisible) {
				List<PanelTiles.Rect> tiles = List.of(new PanelTiles.Rect(
						crafting.x(), crafting.y(), crafting.width(), crafting.height()));
				boolean focused = EditModeState.isEditingCraftingColor()
						|| EditModeState.isDraggingCraftingPanel()
						|| !multiSelect && EditModeState.isModuleSelected(LayoutData.CRAFTING_PANEL_INDEX);
				drawTileOutline(graphics, left, top, tiles,
						focused ? 0xFFFFFFFF : ModuleLayoutManager.craftingPanelColor(container), 1);
				if (multiSelect && EditModeState.isModuleSelected(LayoutData.CRAFTING_PANEL_INDEX)) {
					selectedTiles.addAll(tiles);
				}
			}

			if (!multiSelect) {
				return;
			}
			// Selected tiles get an inset tint and a thicker accent outline; every visible
			// panel gets a selection checkbox.
			int accent = themePalette().highlight();
			// Keeps the highlight's RGB and swaps in the tint alpha. The tint is inset 3px, so it
			// stays inside the 2px selection outline drawn next.
			int tint = (accent & 0x00FFFFFF) | SELECTION_TINT_ALPHA;
			int inset = 3;
			for (PanelTiles.Rect tile : selectedTiles) {
				graphics.fill(left + tile.x() + inset, top + tile.y() + inset,
						left + tile.right() - inset, top + tile.bottom() - inset, tint);
			}
			drawTileOutline(graphics, left, top, selectedTiles, accent, SELECTION_OUTLINE_WIDTH);
			// Checkboxes are drawn after the tint and outline so they sit on top.
			for (int index = 0; index < container.effectiveModuleCount(); index++) {
				if (panels.containsKey(index)) {
					renderSelectionCheckbox(graphics, left, top,
							ModuleLayoutManager.multiSelectCheckmarkBounds(screen, container, index),
							EditModeState.isModuleSelected(index));
				}
			}
			if (craftingVisible) {
				renderSelectionCheckbox(graphics, left, top,
						ModuleLayoutManager.multiSelectCheckmarkBounds(screen, container, LayoutData.CRAFTING_PANEL_INDEX),
						EditModeState.isModuleSelected(LayoutData.CRAFTING_PANEL_INDEX));
			}
		});
	}

	// Draws the outer perimeter of a tile set with shared edges collapsed inward, so touching
	// panels read as one continuous outline.
	private static void drawTileOutline(GuiGraphics graphics, int left, int top,
			List<PanelTiles.Rect> tiles, int color, int thickness) {
		// Strips come back in screen-local coordinates and are offset by left and top here.
		for (PanelTiles.Rect strip : PanelTiles.outlineStrips(tiles, thickness)) {
			graphics.fill(left + strip.x(), top + strip.y(),
					left + strip.right(), top + strip.bottom(), color);
		}
	}

	/**
	 * Unchecked: a dark box with a button-border outline. Checked: filled with the highlight
	 * colour, with a tick whose ink is picked by brightness. Brightness uses the standard
	 * 299/587/114 luma weights over 1000. For example, a fill with r = g = b = 200 scores 200 >
	 * 140, so the tick is dark; a fill of 100 gets white.
	 */
	private static void renderSelectionCheckbox(GuiGraphics graphics, int left, int top,
			ModuleLayoutManager.ModuleBounds bounds, boolean checked) {
		int x = left + bounds.x();
		int y = top + bounds.y();
		int width = bounds.width();
		int height = bounds.height();
		ThemePalette theme = themePalette();
		if (!checked) {
			graphics.fill(x, y, x + width, y + height, 0xB0000000);
			drawOutline(graphics, x, y, width, height, theme.buttonBorder(), 1);
			return;
		}
		// Checked box: themed accent fill with a tick colored for contrast against it.
		int fill = theme.highlight();
		graphics.fill(x, y, x + width, y + height, fill);
		drawOutline(graphics, x, y, width, height, mixColors(fill, 0xFF000000, 45), 1);
		int r = (fill >> 16) & 0xFF;
		int g = (fill >> 8) & 0xFF;
		int b = fill & 0xFF;
		int ink = (r * 299 + g * 587 + b * 114) / 1000 > 140 ? 0xFF20160E : 0xFFFFFFFF;
		for (int[] pixel : CHECK_GLYPH) {
			graphics.fill(x + pixel[0], y + pixel[1], x + pixel[0] + 1, y + pixel[1] + 1, ink);
		}
	}

	/**
	 * The picker edits the primary edit target. Index -1 (no target) or an index outside 0 to
	 * effectiveModuleCount - 1 maps to null, which Optional.map turns into empty, so no palette is
	 * drawn.
	 */
	private static void renderColorPicker(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top) {
		int targetIndex = primaryEditTarget();
		Optional<Integer> color = ModuleLayoutManager.containerOf(screen).map(container -> {
			if (targetIndex == LayoutData.CRAFTING_PANEL_INDEX) {
				return ModuleLayoutManager.craftingPanelColor(container);
			}
			if (targetIndex >= 0 && targetIndex < container.effectiveModuleCount()) {
				return ModuleLayoutManager.moduleColor(container, targetIndex);
			}
			return null;
		});
		if (color.isEmpty()) {
			return;
		}
		int argb = color.get();
		ModuleLayoutManager.ModuleBounds palette = ModuleLayoutManager.colorPaletteBounds(screen);
		renderColorPaletteFrame(graphics, left + palette.x(), top + palette.y(), palette.width(), palette.height());

		if (EditModeState.isCustomColorMode()) {
			renderCustomColorControls(screen, graphics, left, top, argb);
		} else {
			renderPresetColorControls(screen, graphics, left, top, argb);
		}
	}

	/**
	 * Swatches are marked selected by exact ARGB equality with the target's colour, so a custom
	 * colour near a preset does not select it.
	 */
	private static void renderPresetColorControls(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top, int selectedColor) {
		for (int index = 0; index < ModuleLayoutManager.colorPresetCount(); index++) {
			ModuleLayoutManager.ModuleBounds bounds = ModuleLayoutManager.colorPresetBounds(screen, index);
			renderColorPreset(graphics, left + bounds.x(), top + bounds.y(), bounds.width(), bounds.height(),
					ModuleLayoutManager.colorPreset(index), selectedColor == ModuleLayoutManager.colorPreset(index));
		}
		renderColorPaletteAction(screen, graphics, left, top, ModuleLayoutManager.ColorPaletteAction.CUSTOM, LABEL_COLOR_CUSTOM, TEXT_CREAM);
		renderColorPaletteAction(screen, graphics, left, top, ModuleLayoutManager.ColorPaletteAction.RESET, LABEL_COLOR_RESET, 0xFFE06A6A);
	}

	/**
	 * Each slider fills in proportion to its channel: round(width * value / 255). A 60 px slider
	 * at value 128 fills round(30.12) = 30 px.
	 */
	private static void renderCustomColorControls(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top, int argb) {
		int[] channelValues = {(argb >> 16) & 255, (argb >> 8) & 255, argb & 255};
		for (int channel = 0; channel < 3; channel++) {
			ModuleLayoutManager.ModuleBounds bounds = ModuleLayoutManager.colorSliderBounds(screen, channel);
			int x = left + bounds.x();
			int y = top + bounds.y();
			ThemePalette theme = themePalette();
			graphics.fill(x - 1, y - 1, x + bounds.width() + 1, y + bounds.height() + 1, theme.panelOuter());
			graphics.fill(x, y, x + bounds.width(), y + bounds.height(), theme.drawerOuter());
			int filled = Math.round(bounds.width() * (channelValues[channel] / 255.0F));
			graphics.fill(x, y, x + filled, y + bounds.height(), CHANNEL_COLORS[channel]);
		}
		renderColorPaletteAction(screen, graphics, left, top, ModuleLayoutManager.ColorPaletteAction.PRESETS, LABEL_COLOR_PALETTE, TEXT_CREAM);
		renderColorPaletteAction(screen, graphics, left, top, ModuleLayoutManager.ColorPaletteAction.RESET, LABEL_COLOR_RESET, 0xFFE06A6A);
	}

	/**
	 * Same layout as the module colour picker, but it reads the personal menu colour. Custom mode
	 * shows sliders plus the back-to-presets action and returns early; preset mode shows swatches
	 * plus the custom action.
	 */
	private static void renderMenuColorControls(AbstractContainerScreen<?> screen, GuiGraphics graphics,
			int left, int top) {
		ModuleLayoutManager.ModuleBounds panel = ModuleLayoutManager.menuColorPanelBounds(screen);
		renderColorPaletteFrame(graphics, left + panel.x(), top + panel.y(), panel.width(), panel.height());
		int selectedColor = ClientPersonalSettings.menuColor();
		if (ControlDrawerState.isCustomMenuColorMode()) {
			int[] channelValues = {(selectedColor >> 16) & 255, (selectedColor >> 8) & 255, selectedColor & 255};
			for (int channel = 0; channel < 3; channel++) {
				ModuleLayoutManager.ModuleBounds bounds = ModuleLayoutManager.menuColorSliderBounds(screen, channel);
				int x = left + bounds.x();
				int y = top + bounds.y();
				ThemePalette theme = themePalette();
				graphics.fill(x - 1, y - 1, x + bounds.width() + 1, y + bounds.height() + 1, theme.panelOuter());
				graphics.fill(x, y, x + bounds.width(), y + bounds.height(), theme.drawerOuter());
				int filled = Math.round(bounds.width() * (channelValues[channel] / 255.0F));
				graphics.fill(x, y, x + filled, y + bounds.height(), CHANNEL_COLORS[channel]);
			}
			renderMenuColorAction(screen, graphics, left, top, ModuleLayoutManager.MenuColorAction.PRESETS,
					LABEL_COLOR_PALETTE);
			return;
		}
		for (int index = 0; index < ModuleLayoutManager.menuColorPresetCount(); index++) {
			ModuleLayoutManager.ModuleBounds bounds = ModuleLayoutManager.menuColorPresetBounds(screen, index);
			int color = ModuleLayoutManager.menuColorPreset(index);
			renderColorPreset(graphics, left + bounds.x(), top + bounds.y(), bounds.width(), bounds.height(),
					color, selectedColor == color);
		}
		renderMenuColorAction(screen, graphics, left, top, ModuleLayoutManager.MenuColorAction.CUSTOM,
				LABEL_COLOR_CUSTOM);
	}

	private static void renderMenuColorAction(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top,
			ModuleLayoutManager.MenuColorAction action, Component label) {
		ModuleLayoutManager.ModuleBounds bounds = ModuleLayoutManager.menuColorActionBounds(screen, action);
		int x = left + bounds.x();
		int y = top + bounds.y();
		ThemePalette theme = themePalette();
		graphics.fill(x, y, x + bounds.width(), y + bounds.height(), theme.button());
		drawOutline(graphics, x, y, bounds.width(), bounds.height(), theme.buttonBorder(), 1);
		int textX = x + Math.floorDiv(bounds.width() - Minecraft.getInstance().font.width(label), 2);
		graphics.drawString(Minecraft.getInstance().font, label, textX, y + 2, TEXT_CREAM, false);
	}

	/**
	 * Shadow, outer fill, outline, then a fill 2px in, so a 1px band of drawerOuter shows between
	 * the outline and the inner fill.
	 */
	private static void renderColorPaletteFrame(GuiGraphics graphics, int x, int y, int width, int height) {
		ThemePalette theme = themePalette();
		graphics.fill(x + 1, y + 1, x + width + 1, y + height + 1, PANEL_SHADOW);
		graphics.fill(x, y, x + width, y + height, theme.drawerOuter());
		drawOutline(graphics, x, y, width, height, theme.buttonBorder(), PANEL_BORDER_WIDTH);
		graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, theme.drawerInner());
	}

	/**
	 * Selected swatches get a 2px highlight outline; the colour fill starts 2px in either way, so
	 * a selected outline meets the fill with no gap.
	 */
	private static void renderColorPreset(GuiGraphics graphics, int x, int y, int width, int height, int color, boolean selected) {
		ThemePalette theme = themePalette();
		graphics.fill(x, y, x + width, y + height, theme.drawerOuter());
		drawOutline(graphics, x, y, width, height, selected ? theme.highlight() : theme.buttonBorder(),
				selected ? 2 : 1);
		graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, color);
	}

	private static void renderColorPaletteAction(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top,
			ModuleLayoutManager.ColorPaletteAction action, Component label, int textColor) {
		ModuleLayoutManager.ModuleBounds bounds = ModuleLayoutManager.colorPaletteActionBounds(screen, action);
		int x = left + bounds.x();
		int y = top + bounds.y();
		ThemePalette theme = themePalette();
		graphics.fill(x, y, x + bounds.width(), y + bounds.height(), theme.button());
		drawOutline(graphics, x, y, bounds.width(), bounds.height(), theme.buttonBorder(), 1);
		int textX = x + Math.floorDiv(bounds.width() - Minecraft.getInstance().font.width(label), 2);
		graphics.drawString(Minecraft.getInstance().font, label, textX, y + 2, textColor, false);
	}

	/**
	 * The candidate top-left is the mouse minus the screen origin minus the grab offset, keeping
	 * the module under the cursor where it was picked up. Without a container the candidate is
	 * stored as invalid.
	 */
	private static void updateDragCandidate(AbstractContainerScreen<?> screen, int mouseX, int mouseY, int left, int top) {
		int x = mouseX - left - EditModeState.dragGrabX();
		int y = mouseY - top - EditModeState.dragGrabY();
		Optional<BeltBackedContainer> container = ModuleLayoutManager.containerOf(screen);
		if (container.isEmpty()) {
			EditModeState.updateCustomCandidate(x, y, false);
			return;
		}

		BeltBackedContainer belt = container.get();
		if (ModuleLayoutManager.isCustomPlacementEnabled(belt)) {
			// Custom placement snaps the position to a nearby surface first. The copies into
			// dropX/dropY exist because the lambda below needs effectively final values.
			int[] docked = ModuleLayoutManager.snapToSurface(screen, belt, EditModeState.draggingModuleIndex(), x, y);
			x = docked[0];
			y = docked[1];
			int dropX = x;
			int dropY = y;
			// A drop is valid only if the layout validator accepts the position and a preview
			// bound exists there; no layout means invalid.
			boolean valid = belt.layout()
					.map(layout -> LayoutValidator.isValidCustomPlacement(
							layout,
							EditModeState.draggingModuleIndex(),
							belt.effectiveModuleCount(),
							dropX,
							dropY)
							&& ModuleLayoutManager.customModulePreviewBounds(
									screen, belt, EditModeState.draggingModuleIndex(), dropX, dropY).isPresent())
					.orElse(false);
			EditModeState.updateCustomCandidate(dropX, dropY, valid);
			return;
		}

		// Fixed placement picks the nearest edge, column and row from a point 30px right of and
		// below the candidate's top-left; validity is whether previewBounds finds a slot there.
		int centerX = x + 30;
		int centerY = y + 30;
		LayoutData.Edge edge = ModuleLayoutManager.nearestEdge(screen, centerX);
		int column = ModuleLayoutManager.nearestColumn(screen, edge, centerX);
		int row = ModuleLayoutManager.nearestRow(screen, centerY);
		boolean valid = ModuleLayoutManager.previewBounds(screen, belt, EditModeState.draggingModuleIndex(), edge, column, row)
				.isPresent();
		EditModeState.updateCandidate(edge, column, row, valid);
	}

	/**
	 * Fixed placement outlines the preview bounds, or the module's current panel if there is no
	 * preview. Custom placement outlines the merge footprint at the stored candidate position. The
	 * outline colour reflects the stored validity.
	 */
	private static void renderDragPreview(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top) {
		Optional<BeltBackedContainer> container = ModuleLayoutManager.containerOf(screen);
		if (container.isEmpty() || !container.get().isModuleInventoryEnabled()) {
			return;
		}

		ModuleLayoutManager.ModuleBounds bounds;
		if (!ModuleLayoutManager.isCustomPlacementEnabled(container.get())) {
			bounds = ModuleLayoutManager.previewBounds(
					screen,
					container.get(),
					EditModeState.draggingModuleIndex(),
					EditModeState.candidateEdge(),
					EditModeState.candidateColumn(),
					EditModeState.candidateRow()).orElseGet(() -> ModuleLayoutManager.panelBounds(screen, container.get(), EditModeState.draggingModuleIndex()));
		} else {
			LayoutData dragLayout = container.flatMap(BeltBackedContainer::layout).orElse(null);
			int draggedIndex = EditModeState.draggingModuleIndex();
			bounds = new ModuleLayoutManager.ModuleBounds(
					EditModeState.candidateX(),
					EditModeState.candidateY(),
					MergeGeometry.footprintWidth(dragLayout, draggedIndex),
					MergeGeometry.footprintHeight(dragLayout, draggedIndex));
		}
		drawOutline(graphics,
				left + bounds.x(),
				top + bounds.y(),
				bounds.width(),
				bounds.height(),
				EditModeState.candidateValid() ? PREVIEW_VALID : PREVIEW_INVALID,
				2);
	}

	private static void updateCraftingDragCandidate(AbstractContainerScreen<?> screen, int mouseX, int mouseY, int left, int top) {
		// Same grab-offset arithmetic as a module drag; validity is whether the crafting panel has
		// preview bounds at that position.
		int x = mouseX - left - EditModeState.craftingGrabX();
		int y = mouseY - top - EditModeState.craftingGrabY();
		EditModeState.updateCraftingCandidate(x, y, ModuleLayoutManager.craftingPanelPreviewBounds(screen, x, y).isPresent());
	}

	private static void renderCraftingDragPreview(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top) {
		ModuleLayoutManager.ModuleBounds bounds = new ModuleLayoutManager.ModuleBounds(
				EditModeState.craftingCandidateX(),
				EditModeState.craftingCandidateY(),
				LayoutValidator.CRAFTING_PANEL_WIDTH,
				LayoutValidator.CRAFTING_PANEL_HEIGHT);
		drawOutline(graphics,
				left + bounds.x(),
				top + bounds.y(),
				bounds.width(),
				bounds.height(),
				EditModeState.craftingCandidateValid() ? PREVIEW_VALID : PREVIEW_INVALID,
				2);
	}

	/**
	 * Each member keeps its offset from the grabbed origin. For example, origin (40, 20) and
	 * offset (60, 0) put a member at (100, 20). Two maps with the same keys in the same insertion
	 * order are built: int pairs for the stored candidates and PixelPositions for validation.
	 * Without a container the whole group is invalid.
	 */
	private static void updateGroupDragCandidate(AbstractContainerScreen<?> screen, int mouseX, int mouseY, int left, int top) {
		int originX = mouseX - left - EditModeState.groupGrabX();
		int originY = mouseY - top - EditModeState.groupGrabY();
		Map<Integer, int[]> candidates = new LinkedHashMap<>();
		Map<Integer, LayoutData.PixelPosition> validation = new LinkedHashMap<>();
		for (Map.Entry<Integer, int[]> entry : EditModeState.groupDragMemberOffsets().entrySet()) {
			int[] offset = entry.getValue();
			int x = originX + offset[0];
			int y = originY + offset[1];
			candidates.put(entry.getKey(), new int[]{x, y});
			validation.put(entry.getKey(), new LayoutData.PixelPosition(x, y));
		}
		boolean valid = ModuleLayoutManager.containerOf(screen)
				.map(container -> ModuleLayoutManager.isCustomGroupPreviewValid(screen, container, validation))
				.orElse(false);
		EditModeState.updateGroupDragCandidates(candidates, valid);
	}

	private static void renderGroupDragPreview(AbstractContainerScreen<?> screen, GuiGraphics graphics, int left, int top) {
		int color = EditModeState.groupDragValid() ? PREVIEW_VALID : PREVIEW_INVALID;
		LayoutData dragLayout = ModuleLayoutManager.containerOf(screen)
				.flatMap(BeltBackedContainer::layout).orElse(null);
		for (Map.Entry<Integer, int[]> entry : EditModeState.groupDragCandidatePositions().entrySet()) {
			int[] position = entry.getValue();
			// Members without a panel of their own are skipped, so a merged group is outlined
			// once, by its owner's footprint.
			if (!MergeGeometry.hasOwnPanel(dragLayout, entry.getKey())) {
				continue;
			}
			int width = entry.getKey() == LayoutData.CRAFTING_PANEL_INDEX
					? LayoutValidator.CRAFTING_PANEL_WIDTH
					: MergeGeometry.footprintWidth(dragLayout, entry.getKey());
			int height = entry.getKey() == LayoutData.CRAFTING_PANEL_INDEX
					? LayoutValidator.CRAFTING_PANEL_HEIGHT
					: MergeGeometry.footprintHeight(dragLayout, entry.getKey());
			drawOutline(graphics, left + position[0], top + position[1], width, height, color, 1);
		}
	}

	/**
	 * Reads the primary target's current colour, replaces the dragged channel with the slider
	 * value at the mouse, and writes that one colour to every target. Multi-selected panels with
	 * different colours all take the primary's other two channels. Targets outside the module
	 * range, other than the crafting index, are skipped.
	 */
	private static void updateChannelDrag(AbstractContainerScreen<?> screen, int mouseX, int left) {
		int channel = EditModeState.draggingChannel();
		Set<Integer> targets = EditModeState.editTargetIndices();
		int primary = primaryEditTarget();
		ModuleLayoutManager.containerOf(screen).flatMap(BeltBackedContainer::layout).ifPresent(layout -> {
			// One channel change applies to every edit target (multi-select paints all).
			BeltBackedContainer container = ModuleLayoutManager.containerOf(screen).orElseThrow();
			int current = primary == LayoutData.CRAFTING_PANEL_INDEX
					? ModuleLayoutManager.craftingPanelColor(container)
					: ModuleLayoutManager.moduleColor(container, primary);
			int next = withChannel(current, channel,
					ModuleLayoutManager.channelValueFromLocalX(screen, mouseX - left, channel));
			for (int target : targets) {
				if (target == LayoutData.CRAFTING_PANEL_INDEX) {
					layout.setCraftingPanelColor(next);
				} else if (target >= 0 && target < container.effectiveModuleCount()) {
					layout.setColor(target, next);
				}
			}
		});
	}

	// Primary edit target: the first edit target index, or -1 if there is none.
	private static int primaryEditTarget() {
		return EditModeState.editTargetIndices().stream().findFirst().orElse(-1);
	}

	private static void updateMenuColorChannelDrag(AbstractContainerScreen<?> screen, int mouseX, int left) {
		int channel = ControlDrawerState.draggingMenuColorChannel();
		// Same channel replacement applied to the personal menu colour; the result is sent to
		// previewMenuColor.
		int next = withChannel(ClientPersonalSettings.menuColor(), channel,
				ModuleLayoutManager.menuColorChannelValueFromLocalX(screen, mouseX - left, channel));
		ClientPersonalSettings.previewMenuColor(next);
	}

	/**
	 * Channel 0 sets red, 1 sets green, and any other channel sets blue. Alpha is forced opaque.
	 * The value must be within 0 to 255, since larger values would spill into the neighbouring
	 * channel bits.
	 */
	private static int withChannel(int argb, int channel, int value) {
		int r = (argb >> 16) & 255;
		int g = (argb >> 8) & 255;
		int b = argb & 255;
		switch (channel) {
			case 0 -> r = value;
			case 1 -> g = value;
			default -> b = value;
		}
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	/**
	 * The cache key is the theme plus the menu colour; the palette field is read once into a local
	 * in themePalette.
	 */
	private static volatile ThemePalette cachedThemePalette = null;
	private static PersonalSettingsData.Theme cachedTheme = null;
	private static int cachedMenuColor = -1;

	/**
	 * Each theme has a base palette. A non-default menu colour replaces the drawer, button and
	 * button-border entries with shades of that colour at 0.34 to 0.72 brightness, and the rest
	 * stays as in the base. Example: a menu colour with red 200 gives drawerOuter a red of
	 * round(200 * 0.34) = 68.
	 */
	private static ThemePalette themePalette() {
		PersonalSettingsData.Theme currentTheme = ClientPersonalSettings.theme();
		int currentMenuColor = ClientPersonalSettings.menuColor();
		ThemePalette cached = cachedThemePalette;
		// Rebuild only when the active theme or the menu color changes.
		if (cached != null && cachedTheme == currentTheme && cachedMenuColor == currentMenuColor) {
			return cached;
		}
		ThemePalette base = switch (currentTheme) {
			case GRAY -> new ThemePalette(
					0xFF24150D, 0xFF6B432B, 0xFF7C6758, 0xFF4B2D1D, 0xFF8A7768,
					0xFFE7D0A7, 0xFF2B170E, 0xFF3A2115, 0xFF4D2D1C, 0xFF633A24,
					0xFF9D704A, 0xFFF2E5D3, 0xFFC9B49A);
			case LIGHT -> new ThemePalette(
					0xFFE4E4E4, 0xFF777777, 0xFFB8B8B8, 0xFF777777, 0xFFAFAFAF,
					0xFFFFFFFF, 0xFF777777, 0xFF969696, 0xFF686868, 0xFF426A5A,
					0xFFE0DDD6, 0xFFFFFFFF, 0xFFE8E4DC);
			case DARK -> new ThemePalette(
					0xFF555555, 0xFF202020, 0xFF383838, 0xFF202020, 0xFF303030,
					0xFF777777, 0xFF0F0F0F, 0xFF1B1B1B, 0xFF242424, 0xFF2F5144,
					0xFF77736B, 0xFFF3F0E8, 0xFFAAA398);
		};
		// The constructor arguments are positional in record order, so the five shaded values land
		// on drawerOuter through buttonBorder.
		ThemePalette result = currentMenuColor == PersonalSettingsData.DEFAULT_MENU_COLOR
				? base
				: new ThemePalette(base.panelOuter(), base.panelBorder(), base.panelFill(),
						base.slotBorder(), base.slotFill(), base.highlight(),
						shadeColor(currentMenuColor, 0.34F), shadeColor(currentMenuColor, 0.46F),
						shadeColor(currentMenuColor, 0.42F), shadeColor(currentMenuColor, 0.58F),
						shadeColor(currentMenuColor, 0.72F), base.textMain(), base.textMuted());
		cachedTheme = currentTheme;
		cachedMenuColor = currentMenuColor;
		cachedThemePalette = result;
		// Shared slot tones cache by accent, so force the next slot draw to rebuild them.
		cachedSlotAccent = Integer.MIN_VALUE;
		return result;
	}

	/**
	 * Thirteen opaque ARGB colours in fixed positional order; the palettes in themePalette list
	 * them in this same order.
	 */
	private record ThemePalette(int panelOuter, int panelBorder, int panelFill, int slotBorder, int slotFill,
			int highlight, int drawerOuter, int drawerInner, int button, int selectedButton, int buttonBorder,
			int textMain, int textMuted) {
	}

	/**
	 * Top and bottom bars span the full width; the side bars fill only between them, so corner
	 * pixels are not drawn twice. With a 10x10 box and thickness 2, the bars cover rows 0-1 and
	 * 8-9 and the sides rows 2-7.
	 */
	private static void drawOutline(GuiGraphics graphics, int x, int y, int width, int height, int color, int thickness) {
		graphics.fill(x, y, x + width, y + thickness, color);
		graphics.fill(x, y + height - thickness, x + width, y + height, color);
		graphics.fill(x, y + thickness, x + thickness, y + height - thickness, color);
		graphics.fill(x + width - thickness, y + thickness, x + width, y + height - thickness, color);
	}

	/**
	 * Keyed by plain text plus width. Once it holds 256 entries, new results are still returned
	 * but no longer stored, and nothing is evicted.
	 */
	private static final Map<String, Component> FITTED_LABEL_CACHE = new HashMap<>();

	/**
	 * Labels that fit are returned unchanged. Otherwise characters are dropped from the end until
	 * text plus "..." fits. If even one character does not fit, "..." alone is returned, even if
	 * it is wider than maxWidth. The result is a plain literal, so the original label's styling is
	 * not carried over.
	 */
	private static Component fitLabel(Component label, int maxWidth) {
		if (Minecraft.getInstance().font.width(label) <= maxWidth) {
			return label;
		}
		String text = label.getString();
		String cacheKey = text + "@" + maxWidth;
		Component cached = FITTED_LABEL_CACHE.get(cacheKey);
		if (cached != null) {
			return cached;
		}
		String suffix = "...";
		while (!text.isEmpty() && Minecraft.getInstance().font.width(Component.literal(text + suffix)) > maxWidth) {
			text = text.substring(0, text.length() - 1);
		}
		Component result = Component.literal(text.isEmpty() ? suffix : text + suffix);
		if (FITTED_LABEL_CACHE.size() < 256) {
			FITTED_LABEL_CACHE.put(cacheKey, result);
		}
		return result;
	}

	/**
	 * Scales each channel by the factor; factors up to 1 keep the channels within 0 to 255. Alpha
	 * is forced opaque.
	 */
	private static int shadeColor(int color, float brightness) {
		int r = Math.round(((color >> 16) & 255) * brightness);
		int g = Math.round(((color >> 8) & 255) * brightness);
		int b = Math.round((color & 255) * brightness);
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	/**
	 * Integer weighted average per channel, truncated: 0 % returns the base RGB and 100 % the
	 * overlay RGB. Example: base red 200 and overlay red 100 at 55 % give (200 * 45 + 100 * 55) /
	 * 100 = 145. Alpha is forced opaque whatever the inputs.
	 */
	private static int mixColors(int base, int overlay, int overlayPercent) {
		int baseWeight = 100 - overlayPercent;
		int r = (((base >> 16) & 255) * baseWeight + ((overlay >> 16) & 255) * overlayPercent) / 100;
		int g = (((base >> 8) & 255) * baseWeight + ((overlay >> 8) & 255) * overlayPercent) / 100;
		int b = ((base & 255) * baseWeight + (overlay & 255) * overlayPercent) / 100;
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}
}
