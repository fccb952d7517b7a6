/*
 * Intercepts mouse clicks and key presses on container screens, except the player and creative
 * inventories, and turns input over the extension's external slots into menu-click or quick-craft
 * packets. Each press takes one path: a double click, an immediate click, or a drag recorded in
 * SLOT_GESTURE. finishPress commits that path when the same button is released. Static fields
 * share the pending press and the last click, so a press must be followed by its release on the
 * same screen. The preview methods rebuild the counts an active drag would leave, for display.
 */
package com.elbeto.extraenvanter.client;

import com.elbeto.extraenvanter.client.ModuleLayoutManager.ExternalSlotTarget;
import com.elbeto.extraenvanter.mixin.AbstractContainerScreenAccessor;
import com.elbeto.extraenvanter.net.ExternalCraftingQuickCraftPacket;
import com.elbeto.extraenvanter.net.ExternalCraftingQuickCraftPacket.SlotReference;
import com.elbeto.extraenvanter.net.ExternalInventoryMenuClickPacket;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.client.ClientRawInputEvent;
import dev.architectury.event.events.client.ClientScreenInputEvent;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Handles mouse and key input over the external slots of container screens, converting the cursor
 * to screen-local coordinates and forwarding the resulting clicks as packets.
 */
public final class ExternalMenuInputHandler {
    /**
     * A second left click on the same slot counts as a double click only when it comes less than
     * this many milliseconds later: 249 ms qualifies, 250 does not.
     */
    private static final long DOUBLE_CLICK_WINDOW_MS = 250L;
    /**
     * There is one shared gesture, and clearPress cancels it, so at most one drag is tracked at a
     * time.
     */
    private static final ExternalSlotGesture SLOT_GESTURE = new ExternalSlotGesture();
    /**
     * This is the press waiting for release; while pressedButton is -1, finishPress passes every
     * release.
     */
    private static AbstractContainerScreen<?> pressedScreen;
    private static int pressedButton = -1;
    private static boolean doubleClickPending;
    /**
     * The last press is recorded even when it is not over an external slot (target null), so a
     * click elsewhere breaks a double-click pair.
     */
    private static AbstractContainerScreen<?> lastClickScreen;
    private static SlotReference lastClickTarget;
    private static int lastClickButton = -1;
    private static long lastClickTime;

    private ExternalMenuInputHandler() {
    }

    /**
     * Both handlers hook the pre phase of their events, so returning handled() keeps the screen
     * from processing the input.
     */
    public static void register() {
        ClientRawInputEvent.MOUSE_CLICKED_PRE.register(ExternalMenuInputHandler::onMouseClicked);
        ClientScreenInputEvent.KEY_PRESSED_PRE.register(ExternalMenuInputHandler::onKeyPressed);
    }

    private static EventResult onMouseClicked(
            Minecraft minecraft,
            int button,
            int action,
            int modifiers
    ) {
        // Action 0 is a release and 1 a press; every release goes to finishPress, which checks the
        // screen itself.
        if (action == 0) {
            return finishPress(minecraft, button);
        }
        // Other actions, non-container screens and the two inventory screens clear all press and
        // double-click state and pass the input on.
        if (action != 1
                || !(minecraft.f_91080_ instanceof AbstractContainerScreen<?> screen)
                || screen instanceof InventoryScreen
                || screen instanceof CreativeModeInventoryScreen) {
            resetInteraction();
            return EventResult.pass();
        }
        // The pick-item binding may sit on a button other than left or right, so it is tested
        // first and can admit a third button.
        boolean pickItem = isPickItemMouse(minecraft, button);
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT && button != GLFW.GLFW_MOUSE_BUTTON_RIGHT && !pickItem) {
            return EventResult.pass();
        }

        // The layout is applied before hit-testing, so the slot lookup uses the current positions.
        ModuleLayoutManager.applyLayout(screen);
        LocalMouse mouse = localMouse(minecraft, screen);
        Optional<ExternalSlotTarget> slot = ModuleLayoutManager.externalSlotAt(screen, mouse.x(), mouse.y());
        if (slot.isPresent()) {
            SlotReference target = reference(slot.get());
            long now = Util.m_137550_();
            boolean shift = Screen.m_96638_();
            // All six conditions must hold. For example, two left clicks without shift on the same
            // slot of the same screen, 180 ms apart, make the second a double click.
            boolean doubleClick = button == GLFW.GLFW_MOUSE_BUTTON_LEFT
                    && !shift
                    && screen == lastClickScreen
                    && target.equals(lastClickTarget)
                    && lastClickButton == button
                    && now - lastClickTime < DOUBLE_CLICK_WINDOW_MS;
            // beginPress cancels any unfinished gesture before it stores this press.
            beginPress(screen, button);
            // This press is recorded before branching, so the next press is compared against it.
            recordClick(screen, target, button, now);
            // A double click is sent on release as PICKUP_ALL. With an empty cursor the press
            // still picks the stack up first, so the release has a stack to gather into.
            if (doubleClick) {
                if (screen.m_6262_().m_142621_().m_41619_()) {
                    dispatchClick(minecraft, target, button, ClickType.PICKUP);
                }
                // This flag makes finishPress send PICKUP_ALL instead of committing a gesture.
                doubleClickPending = true;
            } else if (shift
                    || screen.m_6262_().m_142621_().m_41619_()
                    || target.target() == ExternalInventoryMenuClickPacket.Target.RESULT) {
                // Shift, an empty cursor or the result slot act at once on press. Pick-item takes
                // precedence and sends CLONE, then shift sends QUICK_MOVE, otherwise a plain
                // PICKUP is sent.
                dispatchClick(minecraft, target, button, pickItem
                        ? ClickType.CLONE
                        : shift ? ClickType.QUICK_MOVE : ClickType.PICKUP);
            } else {
                // Records the slots visited while dragging and commits them on release.
                // Quick-craft type 2 is the clone drag of the pick-item button.
                SLOT_GESTURE.begin(button, pickItem ? 2 : button, target,
                        screen.m_6262_().m_142621_().m_41613_());
            }
            return handled();
        }
        // Presses on the extension's background are swallowed together with their release. The
        // null target stops the next slot click from counting as a double click.
        if (ModuleLayoutManager.isInsideExtension(screen, mouse.x(), mouse.y())) {
            beginPress(screen, button);
            recordClick(screen, null, button, Util.m_137550_());
            return handled();
        }
        // For a press outside the extension, any gesture is dropped and a null-target click is
        // recorded, so a following external click cannot pair with an earlier one. The screen then
        // handles the press normally.
        clearPress();
        lastClickScreen = screen;
        lastClickTarget = null;
        lastClickButton = button;
        lastClickTime = Util.m_137550_();
        return EventResult.pass();
    }

    /**
     * Receives screen-local coordinates while dragging. Slots are added only for the screen that
     * owns the gesture, and visit applies the result-slot, repeat and count limits.
     */
    public static void trackExternalDrag(AbstractContainerScreen<?> screen, int localX, int localY) {
        if (!SLOT_GESTURE.isActive() || screen != pressedScreen) {
            return;
        }
        ModuleLayoutManager.externalSlotAt(screen, localX, localY)
                .map(ExternalMenuInputHandler::reference)
                .ifPresent(SLOT_GESTURE::visit);
    }

    /**
     * Returns the stack a visited slot would show after the drag. The result is empty for a null
     * target, when no preview applies, or when the slot failed the eligibility checks.
     */
    public static Optional<ItemStack> quickCraftPreview(AbstractContainerScreen<?> screen, SlotReference target) {
        if (target == null) {
            return Optional.empty();
        }
        QuickCraftPreviewContext context = quickCraftPreviewContext(screen).orElse(null);
        if (context == null) {
            return Optional.empty();
        }
        Slot slot = context.slotsByReference().get(target);
        if (slot == null) {
            return Optional.empty();
        }
        return Optional.of(context.carried().m_255036_(quickCraftSlotPreviewCount(context, slot)));
    }

    public static Optional<ItemStack> quickCraftCursorPreview(AbstractContainerScreen<?> screen) {
        QuickCraftPreviewContext context = quickCraftPreviewContext(screen).orElse(null);
        // With fewer than two eligible slots the release acts as an ordinary click, so no cursor
        // change is shown.
        if (context == null || context.eligibleSlots().size() < 2) {
            return Optional.empty();
        }
        // Quick-craft type 2 (clone) leaves a full stack on the cursor.
        if (context.gesture().quickCraftType() == 2) {
            return Optional.of(context.carried().m_255036_(context.carried().m_41741_()));
        }

        // Starts from the carried count and subtracts what each eligible slot would gain. A slot
        // holding 2 that previews as 5 takes away 3, and the result is floored at 0.
        int remaining = context.carried().m_41613_();
        for (Slot slot : context.eligibleSlots()) {
            int existing = slot.m_6657_() ? slot.m_7993_().m_41613_() : 0;
            remaining -= quickCraftSlotPreviewCount(context, slot) - existing;
        }
        return Optional.of(context.carried().m_255036_(Math.max(0, remaining)));
    }

    /**
     * Builds the inputs shared by both previews. This happens only while this screen holds the
     * press, a player exists, a gesture is active and the cursor is not empty.
     */
    private static Optional<QuickCraftPreviewContext> quickCraftPreviewContext(AbstractContainerScreen<?> screen) {
        if (screen != pressedScreen || Minecraft.m_91087_().f_91074_ == null) {
            return Optional.empty();
        }
        // snapshot reads the gesture without ending it, unlike finish.
        ExternalSlotGesture.Completion gesture = SLOT_GESTURE.snapshot().orElse(null);
        if (gesture == null) {
            return Optional.empty();
        }
        ItemStack carried = screen.m_6262_().m_142621_();
        if (carried.m_41619_()) {
            return Optional.empty();
        }

        // Each visited reference is resolved to a live slot and kept only if it passes all five
        // checks. The eligible set's size feeds the per-slot amount, so rejected slots do not
        // count toward it.
        Map<SlotReference, Slot> slotsByReference = new LinkedHashMap<>();
        for (SlotReference target : gesture.visitedSlots()) {
            Slot slot = ExternalInventoryMenuClickPacket.findTargetSlot(
                    Minecraft.m_91087_().f_91074_, target.target(), target.logicalIndex());
            if (slot == null
                    || !ExternalInventoryMenuClickPacket.isTargetUsable(
                    Minecraft.m_91087_().f_91074_, target.target(), slot)
                    || !AbstractContainerMenu.m_38899_(slot, carried, true)
                    || !slot.m_5857_(carried)
                    || !Minecraft.m_91087_().f_91074_.f_36095_.m_5622_(slot)) {
                continue;
            }
            slotsByReference.put(target, slot);
        }
        if (slotsByReference.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new QuickCraftPreviewContext(
                gesture, carried, new LinkedHashSet<>(slotsByReference.values()), slotsByReference));
    }

    /**
     * Adds the per-slot amount for the whole eligible set to the slot's current count, then caps
     * the total at the lower of the stack limit and the slot limit. For example, 60 existing plus
     * 10 added, with a cap of 64, gives 64.
     */
    private static int quickCraftSlotPreviewCount(QuickCraftPreviewContext context, Slot slot) {
        int existing = slot.m_6657_() ? slot.m_7993_().m_41613_() : 0;
        int maximum = Math.min(context.carried().m_41741_(), slot.m_5866_(context.carried()));
        int added = AbstractContainerMenu.m_278794_(
                context.eligibleSlots(), context.gesture().quickCraftType(), context.carried());
        return Math.min(maximum, existing + added);
    }

    private static EventResult onKeyPressed(
            Minecraft minecraft,
            Screen rawScreen,
            int keyCode,
            int scanCode,
            int modifiers
    ) {
        // Applies the same screen filter as mouse clicks. A player is also required, because the
        // key actions look up slot contents.
        if (!(rawScreen instanceof AbstractContainerScreen<?> screen)
                || screen instanceof InventoryScreen
                || screen instanceof CreativeModeInventoryScreen
                || minecraft.f_91074_ == null) {
            return EventResult.pass();
        }

        ModuleLayoutManager.applyLayout(screen);
        LocalMouse mouse = localMouse(minecraft, screen);
        Optional<ExternalSlotTarget> hovered = ModuleLayoutManager.externalSlotAt(screen, mouse.x(), mouse.y());
        // Keys pass through unless the cursor is over an external slot.
        if (hovered.isEmpty()) {
            return EventResult.pass();
        }
        SlotReference target = reference(hovered.get());

        // The index of the first matching key in this array is sent as the SWAP button.
        for (int hotbar = 0; hotbar < minecraft.f_91066_.f_92056_.length; hotbar++) {
            if (minecraft.f_91066_.f_92056_[hotbar].m_90832_(keyCode, scanCode)) {
                dispatchClick(minecraft, target, hotbar, ClickType.SWAP);
                return handled();
            }
        }
        if (minecraft.f_91066_.f_92093_.m_90832_(keyCode, scanCode)) {
            // Swap button 40 addresses the offhand slot.
            dispatchClick(minecraft, target, 40, ClickType.SWAP);
            return handled();
        }
        // This key clones only when the slot holds an item; otherwise it falls through to the
        // checks below.
        if (minecraft.f_91066_.f_92097_.m_90832_(keyCode, scanCode) && targetHasItem(minecraft, target)) {
            dispatchClick(minecraft, target, 0, ClickType.CLONE);
            return handled();
        }
        // This key is consumed even over an empty slot. When Screen.m_96637_() is true it sends
        // button 1, otherwise 0.
        if (minecraft.f_91066_.f_92094_.m_90832_(keyCode, scanCode)) {
            if (targetHasItem(minecraft, target)) {
                dispatchClick(minecraft, target, Screen.m_96637_() ? 1 : 0, ClickType.THROW);
            }
            return handled();
        }
        return EventResult.pass();
    }

    /**
     * Only the release of the stored button is handled. If the open screen changed since the
     * press, nothing is sent, but the state is still cleared and the release is swallowed.
     */
    private static EventResult finishPress(Minecraft minecraft, int button) {
        if (button != pressedButton) {
            return EventResult.pass();
        }
        if (minecraft.f_91080_ == pressedScreen) {
            // A double click gathers into the last clicked slot, always with button 0.
            if (doubleClickPending && lastClickTarget != null) {
                dispatchClick(minecraft, lastClickTarget, 0, ClickType.PICKUP_ALL);
            } else {
                // finish is empty when no gesture was armed, for example after a press on the
                // extension background.
                SLOT_GESTURE.finish(button).ifPresent(gesture -> {
                    // Several slots send a quick-craft; a single slot sends a CLONE for a clone
                    // drag or a PICKUP with the pressed button.
                    if (gesture.isQuickCraft()) {
                        dispatchQuickCraft(minecraft, gesture.quickCraftType(), gesture.visitedSlots());
                    } else if (gesture.quickCraftType() == 2) {
                        dispatchClick(minecraft, gesture.initialSlot(), 0, ClickType.CLONE);
                    } else {
                        dispatchClick(minecraft, gesture.initialSlot(), gesture.physicalButton(), ClickType.PICKUP);
                    }
                });
            }
        }
        // State is cleared on every matching release, whether or not anything was sent.
        clearPress();
        return handled();
    }

    private static void dispatchClick(Minecraft minecraft, SlotReference target,
                                      int button, ClickType clickType) {
        if (minecraft.f_91074_ == null) {
            return;
        }
        // The prediction is applied locally first, then the same arguments are sent in the packet.
        ExternalInventoryMenuClickPacket.applyClientPrediction(
                minecraft.f_91074_, target.target(), target.logicalIndex(), button, clickType);
        ExternalInventoryMenuClickPacket.send(target.target(), target.logicalIndex(), button, clickType);
    }

    private static void dispatchQuickCraft(
            Minecraft minecraft,
            int quickCraftType,
            List<SlotReference> slots
    ) {
        if (minecraft.f_91074_ == null) {
            return;
        }
        // As with single clicks, the local prediction runs before the packet is sent.
        ExternalCraftingQuickCraftPacket.applyClientPrediction(minecraft.f_91074_, quickCraftType, slots);
        ExternalCraftingQuickCraftPacket.send(quickCraftType, slots);
    }

    private static boolean targetHasItem(Minecraft minecraft, SlotReference target) {
        if (minecraft.f_91074_ == null) {
            return false;
        }
        Slot slot = ExternalInventoryMenuClickPacket.findTargetSlot(minecraft.f_91074_, target.target(), target.logicalIndex());
        // Returns false when the reference no longer resolves to a slot.
        return slot != null && slot.m_6657_();
    }

    private static SlotReference reference(ExternalSlotTarget target) {
        // The switch maps each layout slot kind to the packet target of the same name. It has no
        // default branch, so every kind must be listed for it to compile.
        ExternalInventoryMenuClickPacket.Target packetTarget = switch (target.kind()) {
            case MODULE -> ExternalInventoryMenuClickPacket.Target.MODULE;
            case CRAFTING -> ExternalInventoryMenuClickPacket.Target.CRAFTING;
            case RESULT -> ExternalInventoryMenuClickPacket.Target.RESULT;
        };
        return new SlotReference(packetTarget, target.logicalIndex());
    }

    // Converts the raw cursor position to GUI coordinates relative to the screen's top-left corner.
    private static LocalMouse localMouse(Minecraft minecraft, AbstractContainerScreen<?> screen) {
        AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) screen;
        // Each axis is the raw cursor position times one window dimension over another, rounded
        // down: 301 × 500 / 1000 = 150.5 gives 150.
        int guiX = (int) Math.floor(minecraft.f_91067_.m_91589_()
                * minecraft.m_91268_().m_85445_() / minecraft.m_91268_().m_85443_());
        int guiY = (int) Math.floor(minecraft.f_91067_.m_91594_()
                * minecraft.m_91268_().m_85446_() / minecraft.m_91268_().m_85444_());
        // Subtracting the screen's left and top offsets makes the coordinates local to the screen,
        // which is the form externalSlotAt expects.
        return new LocalMouse(guiX - accessor.extraenvanter$getLeftPos(), guiY - accessor.extraenvanter$getTopPos());
    }

    private static boolean isPickItemMouse(Minecraft minecraft, int button) {
        return minecraft.f_91066_.f_92097_.m_90830_(button);
    }

    private static void recordClick(AbstractContainerScreen<?> screen, SlotReference target, int button, long time) {
        lastClickScreen = screen;
        lastClickTarget = target;
        lastClickButton = button;
        lastClickTime = time;
    }

    /**
     * Clearing first ensures a new press never inherits a gesture or double-click flag from an
     * earlier one.
     */
    private static void beginPress(AbstractContainerScreen<?> screen, int button) {
        clearPress();
        pressedScreen = screen;
        pressedButton = button;
    }

    /**
     * Keeps the last-click fields so double-click detection survives between presses;
     * resetInteraction also clears those.
     */
    private static void clearPress() {
        SLOT_GESTURE.cancel();
        pressedScreen = null;
        pressedButton = -1;
        doubleClickPending = false;
    }

    /**
     * Full reset, used when input leaves a supported container screen; afterwards no click can
     * pair with one from before.
     */
    private static void resetInteraction() {
        clearPress();
        lastClickScreen = null;
        lastClickTarget = null;
        lastClickButton = -1;
        lastClickTime = 0L;
    }

    private record LocalMouse(int x, int y) {
    }

    private record QuickCraftPreviewContext(
            ExternalSlotGesture.Completion gesture,
            ItemStack carried,
            Set<Slot> eligibleSlots,
            Map<SlotReference, Slot> slotsByReference
    ) {
    }

    /**
     * interruptFalse stops the event here, so neither later listeners nor the screen handle it.
     */
    static EventResult handled() {
        return EventResult.interruptFalse();
    }
}
