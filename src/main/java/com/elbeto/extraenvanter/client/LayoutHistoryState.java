/*
 * Keeps an undo/redo history of up to 32 layout snapshots, with a cursor on the current one.
 * observe captures the layout after a change and appends it, dropping any redo tail. undo and redo
 * move the cursor and apply the stored snapshot through LayoutValidator. syncScope starts a fresh
 * history whenever the layout's active scope changes.
 */
package com.elbeto.extraenvanter.client;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.data.LayoutStateSnapshot;
import com.elbeto.extraenvanter.logic.LayoutValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class LayoutHistoryState {
    private static final int MAX_ENTRIES = 32;
    private static final List<LayoutStateSnapshot> ENTRIES = new ArrayList<>();
    /**
     * -1 while the history is empty; otherwise the index of the entry last recorded or applied.
     */
    private static int cursor = -1;
    private static String scope;

    private LayoutHistoryState() {}

    public static void clear() {
        ENTRIES.clear();
        cursor = -1;
        scope = null;
    }

    /**
     * On a scope change the old history is dropped and the current layout becomes the first entry.
     * With the same scope nothing happens, so later edits still need observe.
     */
    public static void syncScope(LayoutData layout, int moduleCount) {
        String active = layout.activeScope();
        if (!Objects.equals(scope, active)) {
            ENTRIES.clear();
            cursor = -1;
            scope = active;
            observe(layout, moduleCount);
        }
    }

    public static void observe(LayoutData layout, int moduleCount) {
        LayoutStateSnapshot current = capture(layout, moduleCount);
        // An unchanged layout adds nothing, so repeated calls without an edit do not fill the
        // history.
        if (cursor >= 0 && ENTRIES.get(cursor).equals(current)) return;

        // A new state after undo discards the entries past the cursor. Example: with 5 entries and
        // cursor 2, three are kept and the new state becomes index 3.
        while (ENTRIES.size() > cursor + 1) {
            ENTRIES.remove(ENTRIES.size() - 1);
        }
        ENTRIES.add(current);
        cursor = ENTRIES.size() - 1;
        // Past 32 entries the oldest is dropped and the cursor moves down with the list.
        if (ENTRIES.size() > MAX_ENTRIES) {
            ENTRIES.remove(0);
            cursor--;
        }
    }

    public static boolean canUndo() { return cursor > 0; }
    public static boolean canRedo() { return cursor >= 0 && cursor + 1 < ENTRIES.size(); }

    public static Optional<LayoutStateSnapshot> undo(LayoutData layout, int moduleCount) {
        return applyAt(layout, moduleCount, cursor - 1);
    }

    public static Optional<LayoutStateSnapshot> redo(LayoutData layout, int moduleCount) {
        return applyAt(layout, moduleCount, cursor + 1);
    }

    private static Optional<LayoutStateSnapshot> applyAt(LayoutData layout, int moduleCount, int targetCursor) {
        if (targetCursor < 0 || targetCursor >= ENTRIES.size()) return Optional.empty();
        LayoutStateSnapshot target = ENTRIES.get(targetCursor);
        // If applying fails the cursor stays put and empty is returned.
        if (!LayoutValidator.applyLayoutState(layout, moduleCount, target)) return Optional.empty();
        cursor = targetCursor;
        return Optional.of(target);
    }

    private static LayoutStateSnapshot capture(LayoutData layout, int moduleCount) {
        return new LayoutStateSnapshot(
                LayoutValidator.resolvePositions(layout, moduleCount),
                layout.customPositionSnapshot(moduleCount),
                layout.isCustomPlacementEnabled(),
                layout.craftingPanelPosition().orElse(null),
                layout.mergeGroups()
        );
    }
}
