/*
 * Computes panel sizes and in-panel offsets for slots that may be merged into groups laid out on a
 * grid of cells, each cell one 3x3 block of 18-pixel slots. The leader of a group owns one panel
 * spanning the group's columns and rows, while the other members have no panel and sit at cell
 * offsets inside the leader's panel. Callers map a selection either to all group members or to
 * panel owners. deriveGroup builds a group from pixel positions by clustering coordinates into
 * column and row anchors. A null layout or null groups list makes every slot stand alone.
 */
package com.elbeto.extraenvanter.logic;

import com.elbeto.extraenvanter.data.LayoutData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public final class MergeGeometry {

    public static final int SLOT_SIZE = 18;
    public static final int SLOTS_PER_AXIS = 3;
    public static final int PANEL_PADDING = 3;
    public static final int MODULE_GRID_SPAN = SLOTS_PER_AXIS * SLOT_SIZE;
    /**
     * 3 * 18 + 2 * 3 = 60 pixels, the same value panelSpan gives for one cell.
     */
    public static final int SINGLE_PANEL_SIZE = MODULE_GRID_SPAN + 2 * PANEL_PADDING;
    /**
     * A sorted coordinate starts a new column or row only when it lies more than this many pixels
     * past the current anchor.
     */
    private static final int ALIGNMENT_TOLERANCE = 30;

    private MergeGeometry() {
    }

    /**
     * Counts below 1 are treated as 1; for example, 2 cells give 2 * 54 + 6 = 114.
     */
    public static int panelSpan(int cellCount) {
        return Math.max(1, cellCount) * MODULE_GRID_SPAN + 2 * PANEL_PADDING;
    }

    /**
     * A null layout means every slot has its own panel; otherwise the layout's merge-leader check
     * decides.
     */
    public static boolean hasOwnPanel(LayoutData layout, int slotIndex) {
        return layout == null || layout.isMergeLeader(slotIndex);
    }

    /**
     * Linear scan that skips null entries; if several groups contain the slot, the first one wins.
     */
    public static Optional<LayoutData.MergeGroup> groupOf(List<LayoutData.MergeGroup> groups, int slotIndex) {
        if (groups == null) {
            return Optional.empty();
        }
        for (LayoutData.MergeGroup group : groups) {
            if (group != null && group.contains(slotIndex)) {
                return Optional.of(group);
            }
        }
        return Optional.empty();
    }

    /**
     * A slot in no group owns a panel; inside a group only the leader does.
     */
    public static boolean hasOwnPanel(List<LayoutData.MergeGroup> groups, int slotIndex) {
        return groupOf(groups, slotIndex).map(group -> group.leader() == slotIndex).orElse(true);
    }

    public static int footprintWidth(LayoutData layout, int slotIndex) {
        return footprintWidth(layout == null ? null : layout.mergeGroups(), slotIndex);
    }

    /**
     * Only a leader widens to its group's column span, e.g. 3 columns give 168; non-leader members
     * and ungrouped slots get SINGLE_PANEL_SIZE.
     */
    public static int footprintWidth(List<LayoutData.MergeGroup> groups, int slotIndex) {
        return groupOf(groups, slotIndex).filter(group -> group.leader() == slotIndex)
                .map(group -> panelSpan(group.columnCount())).orElse(SINGLE_PANEL_SIZE);
    }

    public static int footprintHeight(LayoutData layout, int slotIndex) {
        return footprintHeight(layout == null ? null : layout.mergeGroups(), slotIndex);
    }

    public static int footprintHeight(List<LayoutData.MergeGroup> groups, int slotIndex) {
        return groupOf(groups, slotIndex).filter(group -> group.leader() == slotIndex)
                .map(group -> panelSpan(group.rowCount())).orElse(SINGLE_PANEL_SIZE);
    }

    public static int memberSlotOffsetX(LayoutData layout, int slotIndex) {
        return cellOffset(layout, slotIndex, true);
    }

    public static int memberSlotOffsetY(LayoutData layout, int slotIndex) {
        return cellOffset(layout, slotIndex, false);
    }

    /**
     * The offset is the cell's column or row times 54, e.g. column 2 gives 108, with no padding
     * added; a null layout, an ungrouped slot or a slot without a cell gives 0.
     */
    private static int cellOffset(LayoutData layout, int slotIndex, boolean horizontal) {
        if (layout == null) {
            return 0;
        }
        return layout.mergeGroupOf(slotIndex)
                .flatMap(group -> group.cellOf(slotIndex))
                .map(cell -> (horizontal ? cell.column() : cell.row()) * MODULE_GRID_SPAN)
                .orElse(0);
    }

    /**
     * Returns the group leader, or the slot itself when it is ungrouped or the layout is null.
     */
    public static int panelOwnerOf(LayoutData layout, int slotIndex) {
        if (layout == null) {
            return slotIndex;
        }
        return layout.mergeGroupOf(slotIndex).map(LayoutData.MergeGroup::leader).orElse(slotIndex);
    }

    /**
     * Keeps first-seen order and drops duplicates; the crafting panel index is kept but never
     * expanded into a group.
     */
    public static Set<Integer> withGroupMembers(LayoutData layout, Collection<Integer> slots) {
        Set<Integer> expanded = new LinkedHashSet<>();
        for (int slot : slots) {
            expanded.add(slot);
            if (layout != null && slot != LayoutData.CRAFTING_PANEL_INDEX) {
                layout.mergeGroupOf(slot).ifPresent(group -> expanded.addAll(group.members()));
            }
        }
        return expanded;
    }

    /**
     * Several members of one group collapse to a single owner entry; the crafting panel index maps
     * to itself.
     */
    public static Set<Integer> toPanelOwners(LayoutData layout, Collection<Integer> slots) {
        Set<Integer> owners = new LinkedHashSet<>();
        for (int slot : slots) {
            owners.add(slot == LayoutData.CRAFTING_PANEL_INDEX ? slot : panelOwnerOf(layout, slot));
        }
        return owners;
    }

    /**
     * Empty when the member count is out of range, a member has no position, two members land in
     * one cell, or the cells are not edge-connected.
     */
    public static Optional<LayoutData.MergeGroup> deriveGroup(Collection<Integer> members,
                                                              Map<Integer, LayoutData.PixelPosition> positions) {
        if (members == null || positions == null) {
            return Optional.empty();
        }
        // Removes duplicate members while keeping first-seen order, so the size check counts
        // distinct slots.
        List<Integer> ordered = new ArrayList<>(new LinkedHashSet<>(members));
        if (ordered.size() < LayoutData.MIN_MERGE_GROUP_SIZE || ordered.size() > LayoutData.MAX_MERGE_GROUP_SIZE) {
            return Optional.empty();
        }
        for (int slot : ordered) {
            if (positions.get(slot) == null) {
                return Optional.empty();
            }
        }
        List<Integer> columnAnchors = clusterAnchors(ordered, positions, true);
        List<Integer> rowAnchors = clusterAnchors(ordered, positions, false);
        List<LayoutData.MergeCell> cells = new ArrayList<>(ordered.size());
        for (int slot : ordered) {
            LayoutData.PixelPosition position = positions.get(slot);
            cells.add(new LayoutData.MergeCell(slot,
                    nearestAnchorIndex(columnAnchors, position.x()),
                    nearestAnchorIndex(rowAnchors, position.y())));
        }
        Set<String> occupied = new HashSet<>();
        for (LayoutData.MergeCell cell : cells) {
            // Cells are keyed as "column:row"; a failed add means two members landed in the same
            // cell.
            if (!occupied.add(cell.column() + ":" + cell.row())) {
                return Optional.empty();
            }
        }
        if (!LayoutData.isEdgeConnected(cells)) {
            return Optional.empty();
        }
        return Optional.of(new LayoutData.MergeGroup(cells));
    }

    /**
     * Puts slot i in column i of row 0, or row i of column 0 when not horizontal.
     */
    public static List<LayoutData.MergeCell> linearCells(List<Integer> ordered, boolean horizontal) {
        List<LayoutData.MergeCell> cells = new ArrayList<>(ordered.size());
        for (int i = 0; i < ordered.size(); i++) {
            cells.add(new LayoutData.MergeCell(ordered.get(i),
                    horizontal ? i : 0,
                    horizontal ? 0 : i));
        }
        return cells;
    }

    /**
     * Each value is compared with the last anchor, not the previous value: x values 0, 20, 40, 60
     * give anchors 0 and 40, because 20 and 60 are within 30 pixels of those anchors.
     */
    private static List<Integer> clusterAnchors(List<Integer> members,
                                                Map<Integer, LayoutData.PixelPosition> positions,
                                                boolean horizontal) {
        TreeSet<Integer> sorted = new TreeSet<>();
        for (int slot : members) {
            LayoutData.PixelPosition position = positions.get(slot);
            sorted.add(horizontal ? position.x() : position.y());
        }
        List<Integer> anchors = new ArrayList<>();
        for (int value : sorted) {
            if (anchors.isEmpty() || value - anchors.get(anchors.size() - 1) > ALIGNMENT_TOLERANCE) {
                anchors.add(value);
            }
        }
        return anchors;
    }

    /**
     * Ties go to the lower index because the comparison is strict: with anchors 0 and 40, a value
     * of 20 maps to index 0 and 25 maps to index 1.
     */
    private static int nearestAnchorIndex(List<Integer> anchors, int value) {
        int bestIndex = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < anchors.size(); i++) {
            int distance = Math.abs(anchors.get(i) - value);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = i;
            }
        }
        return bestIndex;
    }
}
