/*
 * Checks the client state that the edit and drawer jobs rely on: layout undo and redo history,
 * edit mode's drag, selection and colour-editor flags, and the drawer's scroll and module
 * selection. No game runs here. These classes are driven through static methods, so each test
 * first resets or clears the state it uses before setting up its case.
 */
package com.elbeto.extraenvanter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbeto.extraenvanter.client.ControlDrawerState;
import com.elbeto.extraenvanter.client.EditModeState;
import com.elbeto.extraenvanter.client.LayoutHistoryState;
import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.data.LayoutData.Edge;
import com.elbeto.extraenvanter.data.LayoutData.MergeCell;
import com.elbeto.extraenvanter.data.LayoutData.ModulePosition;
import com.elbeto.extraenvanter.logic.LayoutValidator;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The client state the edit and drawer jobs rest on: layout history, edit mode and the drawer. */
class ClientStateRulesTest {
    @Test
    void historyUndoesRedoesAndKeepsAtMostThirtyTwoStates() {
        LayoutHistoryState.clear();
        LayoutData layout = new LayoutData();
        // syncScope ties the history to this layout and a module count of 3, starting with nothing
        // to undo.
        LayoutHistoryState.syncScope(layout, 3);
        assertFalse(LayoutHistoryState.canUndo());
        LayoutValidator.moveOrSwap(layout, 0, 3, Edge.RIGHT, 1, 1);
        // Observing the same unchanged layout twice records only one step, so a single undo
        // empties the undo side and restores module 0 to LEFT at (0, 0).
        LayoutHistoryState.observe(layout, 3);
        LayoutHistoryState.observe(layout, 3);
        assertTrue(LayoutHistoryState.undo(layout, 3).isPresent());
        assertFalse(LayoutHistoryState.canUndo());
        assertEquals(new ModulePosition(Edge.LEFT, 0, 0), layout.positionFor(0).orElseThrow());
        // A state that does not fit the module count is refused and the cursor stays.
        assertTrue(LayoutHistoryState.redo(layout, 4).isEmpty());
        assertTrue(LayoutHistoryState.redo(layout, 3).isPresent());
        assertEquals(new ModulePosition(Edge.RIGHT, 1, 1), layout.positionFor(0).orElseThrow());

        // A new change observed after an undo drops the redo branch.
        LayoutHistoryState.undo(layout, 3);
        LayoutValidator.moveOrSwap(layout, 1, 3, Edge.RIGHT, 0, 2);
        LayoutHistoryState.observe(layout, 3);
        assertFalse(LayoutHistoryState.canRedo());

        // Forty alternating moves each record a state, but only 31 undos succeed. The history
        // keeps 32 states: the current one plus 31 earlier ones.
        for (int i = 0; i < 40; i++) {
            LayoutValidator.moveOrSwap(layout, 2, 3, Edge.RIGHT, 1, i % 2);
            LayoutHistoryState.observe(layout, 3);
        }
        int undos = 0;
        while (LayoutHistoryState.undo(layout, 3).isPresent()) undos++;
        assertEquals(31, undos);

        // A different active scope gets a fresh history with nothing to undo or redo.
        layout.setActiveScope("chest");
        LayoutHistoryState.syncScope(layout, 3);
        assertFalse(LayoutHistoryState.canUndo());
        assertFalse(LayoutHistoryState.canRedo());
    }

    @Test
    void leavingEditModeDropsDragsAndSelectionButKeepsDisabledModules() {
        EditModeState.reset();
        EditModeState.toggle();
        assertTrue(EditModeState.isActive());
        EditModeState.startDrag(2, 5, 6);
        EditModeState.updateCandidate(Edge.LEFT, 1, 1, true);
        // Starting a new drag of module 3 drops the valid candidate recorded for the previous
        // drag.
        EditModeState.startDrag(3);
        assertFalse(EditModeState.candidateValid());
        EditModeState.startCraftingDrag(1, 1);
        EditModeState.startGroupDrag(0, 0, Map.of());
        EditModeState.selectSingleModule(4);
        EditModeState.toggleModuleSelection(5);
        // Toggling module 4 after selecting it alone removes it, which leaves only module 5
        // selected.
        EditModeState.toggleModuleSelection(4);
        EditModeState.toggleColorEditor(1);
        EditModeState.startChannelDrag(0);
        EditModeState.setModuleDisabled(1, true);

        // cancelAllDrags ends all four kinds of drag but keeps the colour editor open and the
        // selection as it was.
        EditModeState.cancelAllDrags();
        assertFalse(EditModeState.isDragging());
        assertFalse(EditModeState.isDraggingCraftingPanel());
        assertFalse(EditModeState.isGroupDragging());
        assertFalse(EditModeState.isDraggingChannel());
        assertTrue(EditModeState.isColorEditorOpen());
        assertEquals(Set.of(5), EditModeState.selectedModuleIndices());

        // Leaving edit mode clears the colour editor and the selection but keeps disabled modules;
        // only reset() clears those.
        EditModeState.toggle();
        assertFalse(EditModeState.isActive());
        assertFalse(EditModeState.isColorEditorOpen());
        assertTrue(EditModeState.selectedModuleIndices().isEmpty());
        assertTrue(EditModeState.isModuleDisabled(1));
        EditModeState.reset();
        assertFalse(EditModeState.isModuleDisabled(1));
    }

    @Test
    void editTargetsFollowSelectionThenColorEditor() {
        EditModeState.reset();
        EditModeState.toggleColorEditor(2);
        // With nothing selected, the module whose colour editor is open is the only edit target.
        assertEquals(Set.of(2), EditModeState.editTargetIndices());
        // Toggling the same module a second time closes its editor.
        EditModeState.toggleColorEditor(2);
        assertFalse(EditModeState.isColorEditorOpen());
        EditModeState.toggleColorEditor(2);
        // The crafting colour editor replaces the module editor: the module index becomes -1 and
        // the target set becomes {6}.
        EditModeState.toggleCraftingColorEditor();
        assertEquals(-1, EditModeState.colorEditingModuleIndex());
        assertEquals(Set.of(6), EditModeState.editTargetIndices());
        // Opening a module editor in turn closes the crafting one.
        EditModeState.toggleColorEditor(3);
        assertFalse(EditModeState.isEditingCraftingColor());
        assertEquals(3, EditModeState.colorEditingModuleIndex());

        EditModeState.selectSingleModule(5);
        EditModeState.toggleModuleSelection(1);
        LayoutData layout = new LayoutData();
        // Modules 0 and 1 are merged, and normalizing swaps the selected 1 for 0. The selection,
        // kept in its order, then wins over the open colour editor as the target set.
        assertTrue(layout.mergeModules(List.of(new MergeCell(0, 0, 0), new MergeCell(1, 1, 0))));
        EditModeState.normalizeSelection(layout);
        assertEquals(List.of(5, 0), List.copyOf(EditModeState.editTargetIndices()));
        EditModeState.reset();
    }

    @Test
    void drawerClampsScrollAndWrapsModuleSelection() {
        ControlDrawerState.reset();
        ControlDrawerState.setMaxScroll(30);
        // Offsets clamp to the range [0, maxScroll]: 50 becomes 30 and -5 becomes 0.
        ControlDrawerState.setScrollOffset(50);
        assertEquals(30, ControlDrawerState.scrollOffset());
        ControlDrawerState.setScrollOffset(-5);
        assertEquals(0, ControlDrawerState.scrollOffset());
        // A step of -1 moves 16 pixels down. A step of 0 changes nothing and returns false, and -5
        // (80 pixels) stops at the clamp of 30.
        assertTrue(ControlDrawerState.scrollDrawer(-1));
        assertEquals(16, ControlDrawerState.scrollOffset());
        assertFalse(ControlDrawerState.scrollDrawer(0));
        assertTrue(ControlDrawerState.scrollDrawer(-5));
        assertEquals(30, ControlDrawerState.scrollOffset());
        // Lowering maxScroll below the offset pulls the offset down to the new maximum.
        ControlDrawerState.setMaxScroll(10);
        assertEquals(10, ControlDrawerState.scrollOffset());

        ControlDrawerState.setMaxScroll(80);
        ControlDrawerState.setScrollOffset(0);
        ControlDrawerState.startScrollbarDrag(0);
        // Moving 25 of 100 track pixels gives 25 / 100 × 80 = 20.
        ControlDrawerState.updateScrollbarDrag(25, 100);
        assertEquals(20, ControlDrawerState.scrollOffset());
        ControlDrawerState.startMiddleScrollDrag(50);
        // A middle drag from y 50 to y 40 raises the offset by the 10 pixels moved, from 20 to 30.
        // It does not count as a scrollbar drag.
        ControlDrawerState.updateMiddleScrollDrag(40);
        assertEquals(30, ControlDrawerState.scrollOffset());
        assertFalse(ControlDrawerState.isDraggingScrollbar());
        // close() ends the middle drag but keeps the offset at 30.
        ControlDrawerState.close();
        assertFalse(ControlDrawerState.isDraggingMiddleScroll());
        assertEquals(30, ControlDrawerState.scrollOffset());

        ControlDrawerState.selectModule(0, 4);
        // Selection wraps around: previous from 0 of 4 gives 3, and next from 3 gives 0.
        ControlDrawerState.selectPreviousModule(4);
        assertEquals(3, ControlDrawerState.selectedModule(4));
        ControlDrawerState.selectNextModule(4);
        assertEquals(0, ControlDrawerState.selectedModule(4));
        // Choosing 9 while there are 6 modules reads back as 3 once the count is 4, the highest
        // valid index.
        ControlDrawerState.selectModule(9, 6);
        assertEquals(3, ControlDrawerState.selectedModule(4));
        // Stepping starts from the choice clamped to the current count.
        ControlDrawerState.selectNextModule(4);
        assertEquals(0, ControlDrawerState.selectedModule(4));
        // With zero modules the selection reads as 0.
        assertEquals(0, ControlDrawerState.selectedModule(0));

        EditModeState.activate();
        EditModeState.selectSingleModule(2);
        // Switching multi-select mode on and then off clears the edit-mode selection.
        ControlDrawerState.toggleMultiSelectMode();
        ControlDrawerState.toggleMultiSelectMode();
        assertFalse(EditModeState.isModuleSelected(2));
        ControlDrawerState.open();
        // reset() closes the drawer and zeroes the offset, and it also turns edit mode off.
        ControlDrawerState.reset();
        assertFalse(ControlDrawerState.isOpen());
        assertEquals(0, ControlDrawerState.scrollOffset());
        assertFalse(EditModeState.isActive());
    }
}
