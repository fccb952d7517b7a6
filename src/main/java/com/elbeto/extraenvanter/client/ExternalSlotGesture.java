package com.elbeto.extraenvanter.client;

import com.elbeto.extraenvanter.net.ExternalCraftingQuickCraftPacket.SlotReference;
import com.elbeto.extraenvanter.net.ExternalInventoryMenuClickPacket;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Tracks a quick-craft gesture over external slots:
 * press records a target, drag records more targets, and release commits all of them.
 *
 * <p>Only slot references are retained, not slot objects.</p>
 */
final class ExternalSlotGesture {
    private static final int MAX_SLOTS = 63;

    private int physicalButton = -1;
    private int quickCraftType = -1;
    private SlotReference initialSlot;
    private int maximumVisitedSlots;
    private final Set<SlotReference> visitedSlots = new LinkedHashSet<>();

    /**
     * Clearing first means a rejected begin leaves the gesture inactive. Result slots cannot start
     * a gesture, and a carried count of zero or less starts nothing.
     */
    void begin(int physicalButton, int quickCraftType, SlotReference initialSlot, int carriedCount) {
        cancel();
        // Quick-craft types: 0 spreads evenly, 1 places one each, 2 clones a full stack.
        if (physicalButton < 0
                || quickCraftType != 0
                && quickCraftType != 1
                && quickCraftType != 2
                || !canQuickCraft(initialSlot)
                || carriedCount <= 0) {
            return;
        }
        this.physicalButton = physicalButton;
        this.quickCraftType = quickCraftType;
        this.initialSlot = initialSlot;
        // Clone drags are bounded only by MAX_SLOTS. The other types allow one slot per carried
        // item: carrying 5 allows 5 slots, carrying 100 allows 63.
        maximumVisitedSlots = quickCraftType == 2
                ? MAX_SLOTS
                : Math.min(MAX_SLOTS, carriedCount);
        visitedSlots.add(initialSlot);
    }

    boolean isActive() {
        return physicalButton >= 0;
    }

    /**
     * Duplicate, result-slot and over-cap visits are dropped. Visit order is kept.
     */
    void visit(SlotReference slot) {
        if (!isActive()
                || !canQuickCraft(slot)
                || visitedSlots.contains(slot)
                || visitedSlots.size() >= maximumVisitedSlots) {
            return;
        }
        visitedSlots.add(slot);
    }

    /**
     * Copies the visited set so a preview is not changed by later visits.
     */
    Optional<Completion> snapshot() {
        if (!isActive()) {
            return Optional.empty();
        }
        return Optional.of(new Completion(
                physicalButton, quickCraftType, initialSlot, List.copyOf(visitedSlots)));
    }

    /**
     * A release of another button leaves the gesture active. orElseThrow cannot fail after the
     * isActive check.
     */
    Optional<Completion> finish(int releasedButton) {
        if (!isActive() || releasedButton != physicalButton) {
            return Optional.empty();
        }
        Completion completion = snapshot().orElseThrow();
        cancel();
        return Optional.of(completion);
    }

    void cancel() {
        physicalButton = -1;
        quickCraftType = -1;
        initialSlot = null;
        maximumVisitedSlots = 0;
        visitedSlots.clear();
    }

    // Result slots never take part in a quick-craft gesture.
    private static boolean canQuickCraft(SlotReference slot) {
        return slot != null && slot.target() != ExternalInventoryMenuClickPacket.Target.RESULT;
    }

    record Completion(
            int physicalButton,
            int quickCraftType,
            SlotReference initialSlot,
            List<SlotReference> visitedSlots
    ) {
        Completion {
            visitedSlots = List.copyOf(visitedSlots);
        }

        boolean isQuickCraft() {
            // A gesture over a single slot is handled as an ordinary click.
            return visitedSlots.size() > 1;
        }
    }
}
