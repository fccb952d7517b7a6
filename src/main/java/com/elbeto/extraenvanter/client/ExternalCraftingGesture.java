/*
 * Tracks one left- or right-button drag across a nine-slot crafting grid, from press to release of
 * the same button. begin arms it, visit adds new slots in the order they are reached, and finish
 * returns the collected slots before resetting. begin and finish both end in cancel, so a rejected
 * begin leaves the tracker inactive.
 */
package com.elbeto.extraenvanter.client;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

/**
 * Tracks a left- or right-button quick-craft gesture over the crafting slots.
 *
 * <p>Slots are tracked by their fixed crafting-slot index only.</p>
 */
final class ExternalCraftingGesture {
    private static final int CRAFTING_SLOT_COUNT = 9;

    /**
     * -1 means no gesture is active; isActive reads only this field.
     */
    private int button = -1;
    private int initialSlot = -1;
    /**
     * Cap on distinct slots, the smaller of the grid size and the carried count: carrying 4 gives
     * 4, carrying 20 gives 9.
     */
    private int maximumVisitedSlots;
    /**
     * A LinkedHashSet keeps first-visit order and drops repeats.
     */
    private final Set<Integer> visitedSlots = new LinkedHashSet<>();

    void begin(int button, int initialSlot, int carriedCount) {
        cancel();

        if (!isSupportedButton(button) || !isCraftingSlot(initialSlot) || carriedCount <= 0) {
            return;
        }
        this.button = button;
        this.initialSlot = initialSlot;
        maximumVisitedSlots = Math.min(CRAFTING_SLOT_COUNT, carriedCount);
        visitedSlots.add(initialSlot);
    }

    boolean isActive() {
        return button >= 0;
    }

    void visit(int craftingSlot) {
        // Inactive gestures, out-of-range indices, repeats and slots beyond the cap are ignored;
        // with a cap of 2, a third distinct slot is dropped.
        if (!isActive()
                || !isCraftingSlot(craftingSlot)
                || visitedSlots.contains(craftingSlot)
                || visitedSlots.size() >= maximumVisitedSlots) {
            return;
        }
        visitedSlots.add(craftingSlot);
    }

    Optional<Completion> finish(int releasedButton) {
        // Releasing a different button leaves the gesture running.
        if (!isActive() || releasedButton != button) {
            return Optional.empty();
        }
        // The list is copied before cancel clears the set it came from.
        Completion completion = new Completion(button, initialSlot, List.copyOf(visitedSlots));
        cancel();
        return Optional.of(completion);
    }

    void cancel() {
        button = -1;
        initialSlot = -1;
        maximumVisitedSlots = 0;
        visitedSlots.clear();
    }

    private static boolean isSupportedButton(int button) {
        return button == GLFW.GLFW_MOUSE_BUTTON_LEFT || button == GLFW.GLFW_MOUSE_BUTTON_RIGHT;
    }

    private static boolean isCraftingSlot(int slot) {
        return slot >= 0 && slot < CRAFTING_SLOT_COUNT;
    }

    record Completion(int button, int initialSlot, List<Integer> visitedSlots) {
        Completion {
            visitedSlots = List.copyOf(visitedSlots);
        }

        /**
         * A gesture that never left its first slot is not a quick-craft.
         */
        boolean isQuickCraft() {
            return visitedSlots.size() > 1;
        }
    }
}
