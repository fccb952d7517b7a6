/*
 * Holds the client's edit-mode state in static fields: whether editing is on, which module card,
 * crafting panel or group of selected cards is being dragged, with its grab offset and latest drop
 * candidate, which color editor is open, and which modules are disabled. Callers start a drag,
 * feed it candidates while the pointer moves, read the candidate back, then cancel it. Leaving
 * edit mode clears every drag, the color editor and the selection, while the disabled set survives
 * until reset. The value -1 marks "none" for the dragged module, the color editor target and the
 * channel.
 */
package com.elbeto.extraenvanter.client;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.logic.MergeGeometry;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Edit mode durumu ve kart surukleme. */
public final class EditModeState {
    private static boolean active;

    /**
     * -1 means no single-card drag is running; isDragging tests for >= 0.
     */
    private static int draggingModuleIndex = -1;
    /**
     * Edge-snap candidate: an edge with a column and row, or null and -1 when none has been set
     * since the drag began.
     */
    private static LayoutData.Edge candidateEdge;
    private static int candidateColumn = -1;
    private static int candidateRow = -1;
    /**
     * Free-placement candidate coordinates. Both placement styles share candidateValid, so the
     * last update of either kind decides it.
     */
    private static int candidateX;
    private static int candidateY;
    /**
     * Pointer offset inside the card at grab time, returned by dragGrabX and dragGrabY; 0,0 when
     * the one-argument startDrag is used.
     */
    private static int dragGrabX;
    private static int dragGrabY;
    private static boolean candidateValid;

    /**
     * Crafting-panel drag state, kept apart from the card drag fields so each kind of drag resets
     * only its own values.
     */
    private static boolean draggingCraftingPanel;
    private static int craftingCandidateX;
    private static int craftingCandidateY;
    private static int craftingGrabX;
    private static int craftingGrabY;
    private static boolean craftingCandidateValid;

    /**
     * Color editor target: a module index or -1, with editingCraftingColor marking the crafting
     * panel instead. Every open, toggle and select method sets one and clears the other, so at
     * most one target is active.
     */
    private static int colorEditingModuleIndex = -1;
    private static boolean editingCraftingColor;
    /**
     * Index of the color channel being dragged, or -1; customColorMode picks between the custom
     * and preset color views.
     */
    private static int draggingChannel = -1;
    private static boolean customColorMode;

    /**
     * Insertion-ordered selection of module indices; the set keeps the order cards were picked and
     * ignores duplicates.
     */
    private static final Set<Integer> selectedModules = new LinkedHashSet<>();

    private static boolean groupDragging;
    private static int groupGrabX;
    private static int groupGrabY;
    /**
     * Group drag maps keyed by module index: offsets are copied in at start, and candidate
     * positions are replaced whole on each update.
     */
    private static final Map<Integer, int[]> groupDragMemberOffsets = new LinkedHashMap<>();
    private static final Map<Integer, int[]> groupDragCandidatePositions = new LinkedHashMap<>();
    private static boolean groupDragValid;


    /**
     * Disabled module indices. Leaving edit mode keeps them; only reset clears this set.
     */
    private static final Set<Integer> disabledModules = new HashSet<>();

    private EditModeState() {}

    public static boolean isActive() { return active; }

    /**
     * Only the switch to off clears drags, color editor and selection; switching on touches
     * nothing else.
     */
    public static void toggle() {
        active = !active;
        if (!active) clearEditSelectionState();
    }

    /**
     * Only sets the flag; unlike deactivate it clears nothing.
     */
    public static void activate() { active = true; }

    public static void deactivate() {
        active = false;
        clearEditSelectionState();
    }

    /**
     * Same clearing as deactivate, plus the disabled-module set.
     */
    public static void reset() {
        active = false;
        clearEditSelectionState();
        disabledModules.clear();
    }

    /**
     * Each call resets its own separate fields, so their order does not matter; closeColorEditor
     * also ends any channel drag.
     */
    private static void clearEditSelectionState() {
        cancelDrag();
        cancelCraftingDrag();
        cancelGroupDrag();
        closeColorEditor();
        clearSelection();
    }

    public static boolean isDragging() { return draggingModuleIndex >= 0; }
    public static int draggingModuleIndex() { return draggingModuleIndex; }

    /**
     * Starts a drag with a zero grab offset.
     */
    public static void startDrag(int moduleIndex) {
        startDrag(moduleIndex, 0, 0);
    }

    /**
     * Wipes any candidate left from an earlier drag, so candidateValid stays false until the first
     * update call.
     */
    public static void startDrag(int moduleIndex, int grabX, int grabY) {
        draggingModuleIndex = moduleIndex;
        dragGrabX = grabX;
        dragGrabY = grabY;
        candidateEdge = null;
        candidateColumn = -1;
        candidateRow = -1;
        candidateX = 0;
        candidateY = 0;
        candidateValid = false;
    }

    /**
     * Records an edge-snap candidate; candidateX and candidateY keep their earlier values.
     */
    public static void updateCandidate(LayoutData.Edge edge, int column, int row, boolean valid) {
        candidateEdge = edge;
        candidateColumn = column;
        candidateRow = row;
        candidateValid = valid;
    }

    /**
     * Records a free-placement candidate; edge, column and row are left as they are.
     */
    public static void updateCustomCandidate(int x, int y, boolean valid) {
        candidateX = x;
        candidateY = y;
        candidateValid = valid;
    }

    public static LayoutData.Edge candidateEdge() { return candidateEdge; }
    public static int candidateColumn() { return candidateColumn; }
    public static int candidateRow() { return candidateRow; }
    public static boolean candidateValid() { return candidateValid; }
    public static int candidateX() { return candidateX; }
    public static int candidateY() { return candidateY; }
    public static int dragGrabX() { return dragGrabX; }
    public static int dragGrabY() { return dragGrabY; }

    /**
     * Returns every single-card drag field to its idle value, including the grab offset.
     */
    public static void cancelDrag() {
        draggingModuleIndex = -1;
        candidateEdge = null;
        candidateColumn = -1;
        candidateRow = -1;
        candidateX = 0;
        candidateY = 0;
        dragGrabX = 0;
        dragGrabY = 0;
        candidateValid = false;
    }

    public static void toggleModuleSelection(int index) {
        // Set.remove returns true when the index was present, so one call removes a selected index
        // or adds an unselected one: toggling 3 on {1,3} gives {1}, and on {1} gives {1,3}.
        if (!selectedModules.remove(index)) selectedModules.add(index);
    }

    public static void selectSingleModule(int index) {
        selectedModules.clear();
        selectedModules.add(index);
    }

    public static boolean isModuleSelected(int index) {
        return selectedModules.contains(index);
    }

    /**
     * Returns an unmodifiable copy, so later selection changes do not show through it.
     */
    public static Set<Integer> selectedModuleIndices() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(selectedModules));
    }

    /**
     * Indices an edit applies to. With a non-empty selection that is the selection; otherwise it
     * is the color editor's target (the crafting panel index or the module index), or an empty set
     * when neither is open. Example: empty selection and colorEditingModuleIndex 4 give {4}.
     */
    public static Set<Integer> editTargetIndices() {
        if (!selectedModules.isEmpty()) {
            return selectedModuleIndices();
        }
        LinkedHashSet<Integer> fallback = new LinkedHashSet<>();
        // The crafting flag is tested first; whenever it is set, the editor methods have put the
        // module index at -1.
        if (editingCraftingColor) {
            // Crafting paneli icin kullanilan indeks
            fallback.add(LayoutData.CRAFTING_PANEL_INDEX);
        } else if (colorEditingModuleIndex >= 0) {
            fallback.add(colorEditingModuleIndex);
        }
        return Collections.unmodifiableSet(fallback);
    }

    /**
     * True only with two or more selected modules.
     */
    public static boolean hasMultiSelection() {
        return selectedModules.size() > 1;
    }

    public static void clearSelection() {
        selectedModules.clear();
    }

    /**
     * Replaces the selection with the panel owners that MergeGeometry derives from it, when these
     * differ. A null layout or an empty selection leaves it unchanged.
     */
    public static void normalizeSelection(LayoutData layout) {
        if (layout == null || selectedModules.isEmpty()) {
            return;
        }
        Set<Integer> owners = MergeGeometry.toPanelOwners(layout, selectedModules);
        // Set equality ignores order, so owners with the same members in another order do not
        // rewrite the selection.
        if (!owners.equals(new LinkedHashSet<>(selectedModules))) {
            selectedModules.clear();
            selectedModules.addAll(owners);
        }
    }

    public static boolean isGroupDragging() { return groupDragging; }
    public static int groupGrabX() { return groupGrabX; }
    public static int groupGrabY() { return groupGrabY; }

    /**
     * Candidates start empty and invalid until the first updateGroupDragCandidates call.
     */
    public static void startGroupDrag(int grabX, int grabY, Map<Integer, int[]> memberOffsets) {
        groupDragging = true;
        groupGrabX = grabX;
        groupGrabY = grabY;
        groupDragMemberOffsets.clear();
        groupDragMemberOffsets.putAll(memberOffsets);
        groupDragCandidatePositions.clear();
        groupDragValid = false;
    }

    /**
     * Replaces all candidate positions at once, so a member absent from the new map has no
     * candidate.
     */
    public static void updateGroupDragCandidates(Map<Integer, int[]> candidates, boolean valid) {
        groupDragCandidatePositions.clear();
        groupDragCandidatePositions.putAll(candidates);
        groupDragValid = valid;
    }

    /**
     * A read-only view, not a copy: it reflects later updates and clears.
     */
    public static Map<Integer, int[]> groupDragCandidatePositions() {
        return Collections.unmodifiableMap(groupDragCandidatePositions);
    }

    public static Map<Integer, int[]> groupDragMemberOffsets() {
        return Collections.unmodifiableMap(groupDragMemberOffsets);
    }

    public static boolean groupDragValid() { return groupDragValid; }

    public static void cancelGroupDrag() {
        groupDragging = false;
        groupGrabX = 0;
        groupGrabY = 0;
        groupDragMemberOffsets.clear();
        groupDragCandidatePositions.clear();
        groupDragValid = false;
    }

    public static boolean isDraggingCraftingPanel() { return draggingCraftingPanel; }

    /**
     * Only the valid flag is reset, so the previous candidate x,y stay readable until
     * updateCraftingCandidate runs.
     */
    public static void startCraftingDrag(int grabX, int grabY) {
        draggingCraftingPanel = true;
        craftingGrabX = grabX;
        craftingGrabY = grabY;
        craftingCandidateValid = false;
    }

    public static void updateCraftingCandidate(int x, int y, boolean valid) {
        craftingCandidateX = x;
        craftingCandidateY = y;
        craftingCandidateValid = valid;
    }

    public static int craftingCandidateX() { return craftingCandidateX; }
    public static int craftingCandidateY() { return craftingCandidateY; }
    public static int craftingGrabX() { return craftingGrabX; }
    public static int craftingGrabY() { return craftingGrabY; }
    public static boolean craftingCandidateValid() { return craftingCandidateValid; }

    public static void cancelCraftingDrag() {
        draggingCraftingPanel = false;
        craftingCandidateX = 0;
        craftingCandidateY = 0;
        craftingGrabX = 0;
        craftingGrabY = 0;
        craftingCandidateValid = false;
    }

    /**
     * Open when either a module index or the crafting panel is the target.
     */
    public static boolean isColorEditorOpen() {
        return colorEditingModuleIndex >= 0 || editingCraftingColor;
    }

    public static int colorEditingModuleIndex() { return colorEditingModuleIndex; }
    public static boolean isEditingCraftingColor() { return editingCraftingColor; }

    /**
     * Toggling the module already being edited closes the editor; any other module, or any module
     * while the crafting editor is open, becomes the target. Example: with module 2 open,
     * toggle(2) gives -1 and toggle(5) gives 5.
     */
    public static void toggleColorEditor(int moduleIndex) {
        colorEditingModuleIndex = (!editingCraftingColor && colorEditingModuleIndex == moduleIndex)
                ? -1 : moduleIndex;
        editingCraftingColor = false;
        draggingChannel = -1;
        customColorMode = false;
    }

    /**
     * Unlike toggleColorEditor, this always opens on the given module, even when it is already the
     * target.
     */
    public static void selectColorEditor(int moduleIndex) {
        colorEditingModuleIndex = moduleIndex;
        editingCraftingColor = false;
        draggingChannel = -1;
        customColorMode = false;
    }

    /**
     * Drops any module target either way, so toggling the crafting editor off closes the editor
     * entirely.
     */
    public static void toggleCraftingColorEditor() {
        editingCraftingColor = !editingCraftingColor;
        colorEditingModuleIndex = -1;
        draggingChannel = -1;
        customColorMode = false;
    }

    public static void selectCraftingColorEditor() {
        editingCraftingColor = true;
        colorEditingModuleIndex = -1;
        draggingChannel = -1;
        customColorMode = false;
    }

    public static void closeColorEditor() {
        colorEditingModuleIndex = -1;
        editingCraftingColor = false;
        draggingChannel = -1;
        customColorMode = false;
    }

    public static boolean isCustomColorMode() { return customColorMode; }

    /**
     * Switching color modes stops any channel drag in progress.
     */
    public static void openCustomColorMode() {
        customColorMode = true;
        draggingChannel = -1;
    }

    public static void openPresetColorMode() {
        customColorMode = false;
        draggingChannel = -1;
    }

    public static boolean isDraggingChannel() { return draggingChannel >= 0; }
    public static int draggingChannel() { return draggingChannel; }

    public static void startChannelDrag(int channel) { draggingChannel = channel; }

    /**
     * Ends every kind of drag, including a channel drag, but keeps the color editor, the selection
     * and edit mode.
     */
    public static void cancelAllDrags() {
        cancelDrag();
        cancelCraftingDrag();
        cancelGroupDrag();
        stopChannelDrag();
    }

    public static void stopChannelDrag() { draggingChannel = -1; }


    public static boolean isModuleDisabled(int moduleIndex) {
        return disabledModules.contains(moduleIndex);
    }

    public static void setModuleDisabled(int moduleIndex, boolean disabled) {
        if (disabled) {
            disabledModules.add(moduleIndex);
        } else {
            disabledModules.remove(moduleIndex);
        }
    }


    /**
     * Set hash of the disabled indices, which is the sum of their values, so it works only as a
     * cheap change marker: {3} and {1,2} both give 3.
     */
    public static int disabledModuleHash() {
        return disabledModules.hashCode();
    }
}
