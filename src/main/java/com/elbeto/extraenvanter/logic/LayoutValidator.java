/*
 * Validates and applies where module panels sit, in two modes: grid cells addressed by edge,
 * column and row, and free pixel coordinates checked for rectangle overlap. resolvePositions turns
 * whatever the layout has stored into a map with no duplicate cells, and resolvePosition and
 * moveOrSwap read from that map. applyLayoutState checks a whole snapshot first (grid cells, merge
 * groups, pixel positions, crafting panel) and only then writes it. The pixel methods size each
 * panel with MergeGeometry footprints from the current merge groups, skip modules that have no
 * panel of their own, and also keep module panels clear of the fixed-size crafting panel. The
 * class holds no state; every method works on the LayoutData passed in.
 */
package com.elbeto.extraenvanter.logic;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.data.LayoutData.Edge;
import com.elbeto.extraenvanter.data.LayoutData.MergeCell;
import com.elbeto.extraenvanter.data.LayoutData.MergeGroup;
import com.elbeto.extraenvanter.data.LayoutData.ModulePosition;
import com.elbeto.extraenvanter.data.LayoutData.PixelPosition;
import com.elbeto.extraenvanter.data.LayoutStateSnapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Slot allocation reference
 * <p>
 * Default layout order:
 * <ul>
 *     <li>LEFT: module 0, module 1, module 2</li>
 *     <li>RIGHT: module 3, module 4, module 5</li>
 * </ul>
 *
 * <p>
 * Placement example:
 * module 1, edge RIGHT, column 0, row 2
 */
// Logical side-column placements, duplicate-position resolution and swap handling live together here.
public final class LayoutValidator {


    public static final int COLUMN_COUNT = 2;
    public static final int ROW_COUNT = 3;
    /**
     * Cell count across every edge; with only LEFT and RIGHT this would be 2 * 2 * 3 = 12.
     */
    public static final int POSITION_COUNT = Edge.values().length * COLUMN_COUNT * ROW_COUNT;
    /**
     * Bound on both pixel axes, inclusive at each sign, so accepted coordinates lie in
     * -4096..4096.
     */
    public static final int CUSTOM_COORDINATE_LIMIT = 4096;
    public static final int MODULE_PANEL_SIZE = 60;
    /**
     * Width and height of the crafting panel rectangle used in every overlap test against module
     * footprints.
     */
    public static final int CRAFTING_PANEL_WIDTH = 126;
    public static final int CRAFTING_PANEL_HEIGHT = 82;

    private LayoutValidator() {
    }

    /**
     * Checks only that the index falls inside the clamped module count and that the cell lies
     * inside the grid; it does not check whether another module already holds the cell.
     */
    public static boolean isValidPlacement(
            LayoutData layout,
            int groupIndex,
            int effectiveModuleCount,
            Edge edge,
            int column,
            int row
    ) {
        // A negative count clamps to 0, so every index fails the range check below.
        int moduleCount = sanitizeModuleCount(effectiveModuleCount);

        if (groupIndex < 0 || groupIndex >= moduleCount || edge == null) {
            return false;
        }

        return column >= 0 && column < COLUMN_COUNT
                && row >= 0 && row < ROW_COUNT;
    }

    /**
     * Stored positions are taken in ascending index order, so a lower index always keeps a
     * contested cell and later modules are moved. Example: modules 0 and 1 both stored at
     * LEFT,0,0; module 1 is then sent to firstFreePosition, which tries LEFT,0,1 next.
     */
    public static Map<Integer, ModulePosition> resolvePositions(
            LayoutData layout,
            int effectiveModuleCount
    ) {
        Map<Integer, ModulePosition> resolved = new HashMap<>();
        Set<ModulePosition> occupied = new HashSet<>();
        int moduleCount = sanitizeModuleCount(effectiveModuleCount);

        for (int groupIndex = 0; groupIndex < moduleCount; groupIndex++) {
            // Modules with nothing stored start from their default cell, which can itself already
            // be taken.
            ModulePosition candidate = layout.positionFor(groupIndex)
                    .orElse(defaultPosition(groupIndex));

            if (!isValidPosition(candidate) || occupied.contains(candidate)) {
                ModulePosition fallback = defaultPosition(groupIndex);
                // Any valid part of a bad candidate is kept and only the broken parts come from
                // the default, so the search starts as close as possible to what was stored.
                Edge edge = candidate.edge() == null ? fallback.edge() : candidate.edge();
                int column = validColumn(candidate.column()) ? candidate.column() : fallback.column();
                int row = validRow(candidate.row()) ? candidate.row() : fallback.row();
                candidate = firstFreePosition(edge, column, row, occupied);
            }

            resolved.put(groupIndex, candidate);
            // Marks the cell as used before the next module is handled, so no two modules in the
            // result share a cell unless firstFreePosition found no free one.
            occupied.add(candidate);
        }

        return resolved;
    }

    public static ModulePosition resolvePosition(
            LayoutData layout,
            int groupIndex,
            int effectiveModuleCount
    ) {
        // An index outside the clamped count has no entry, so its plain default cell is returned
        // instead.
        return resolvePositions(layout, effectiveModuleCount)
                .getOrDefault(groupIndex, defaultPosition(groupIndex));
    }

    /**
     * Transactionally applies module positions, merge groups, custom pixel
     * coordinates and the crafting panel position. If any part of a
     * snapshot is invalid, the live layout is left unchanged.
     */
    public static boolean applyLayoutState(
            LayoutData layout,
            int effectiveModuleCount,
            LayoutStateSnapshot snapshot
    ) {
        // The snapshot list must hold exactly one grid cell per module, indexed from 0.
        int moduleCount = sanitizeModuleCount(effectiveModuleCount);
        if (snapshot == null
                || snapshot.modulePositions().size() != moduleCount) {
            return false;
        }

        Set<ModulePosition> occupied = new HashSet<>();
        for (int index = 0; index < moduleCount; index++) {
            ModulePosition position = snapshot.modulePositions().get(index);
            // Set.add returns false for a cell seen already, so two modules in the same cell
            // reject the snapshot.
            if (!isValidPosition(position) || !occupied.add(position)) {
                return false;
            }
        }
        if (!isValidMergeGroups(snapshot.mergeGroups(), moduleCount)
                || !validCustomSnapshot(snapshot, moduleCount)) {
            return false;
        }

        // Merge groups are written first, and a refusal here stops the method before positions,
        // custom positions or the crafting panel are written.
        if (!layout.replaceMergeGroups(snapshot.mergeGroups())) {
            return false;
        }
        layout.replacePositions(snapshot.modulePositions());
        layout.replaceCustomPositions(snapshot.customPositions());
        layout.setCustomPlacementEnabled(snapshot.customPlacementEnabled());
        // A null crafting position in the snapshot means the panel goes back to its default place.
        if (snapshot.craftingPanelPosition() == null) {
            layout.resetCraftingPanelPosition();
        } else {
            layout.setCraftingPanelPosition(snapshot.craftingPanelPosition());
        }
        return true;
    }

    /**
     * An empty list is valid. A module index may appear in only one cell across all groups, so
     * groups {0,1} and {1,2} fail on module 1. Within one group, two cells may not share a column
     * and row.
     */
    public static boolean isValidMergeGroups(
            List<MergeGroup> groups,
            int effectiveModuleCount
    ) {
        int moduleCount = sanitizeModuleCount(effectiveModuleCount);
        if (groups == null) return false;
        Set<Integer> modules = new HashSet<>();
        for (MergeGroup group : groups) {
            if (group == null || group.size() < LayoutData.MIN_MERGE_GROUP_SIZE
                    || group.size() > LayoutData.MAX_MERGE_GROUP_SIZE) return false;
            Set<String> cells = new HashSet<>();
            for (MergeCell cell : group.cells()) {
                if (cell == null || cell.moduleIndex() < 0
                        || cell.moduleIndex() >= moduleCount
                        || !modules.add(cell.moduleIndex())
                        || !cells.add(cell.column() + ":" + cell.row())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With custom placement on, every module needs a pixel position; with it off, a partial map is
     * allowed, but each entry must still be in range and free of overlap.
     */
    private static boolean validCustomSnapshot(
            LayoutStateSnapshot snapshot,
            int moduleCount
    ) {
        if (snapshot.customPlacementEnabled()
                && snapshot.customPositions().size() != moduleCount) return false;
        List<MergeGroup> groups = snapshot.mergeGroups();
        // Holds the entries already accepted, in iteration order, so each new entry is tested once
        // against each earlier one.
        Map<Integer, PixelPosition> validated = new LinkedHashMap<>();
        for (Map.Entry<Integer, PixelPosition> entry : snapshot.customPositions().entrySet()) {
            int index = entry.getKey();
            PixelPosition position = entry.getValue();
            if (index < 0 || index >= moduleCount || position == null
                    || !isValidPixelCoordinate(position.x(), position.y())) return false;
            // A module with no panel of its own is bounds-checked but skipped for overlap, and it
            // is not added to the set later entries are tested against.
            if (!MergeGeometry.hasOwnPanel(groups, index)) continue;
            int width = MergeGeometry.footprintWidth(groups, index);
            int height = MergeGeometry.footprintHeight(groups, index);
            for (Map.Entry<Integer, PixelPosition> other : validated.entrySet()) {
                if (rectanglesOverlap(position.x(), position.y(), width, height,
                        other.getValue().x(), other.getValue().y(),
                        MergeGeometry.footprintWidth(groups, other.getKey()),
                        MergeGeometry.footprintHeight(groups, other.getKey()))) return false;
            }
            validated.put(index, position);
        }

        PixelPosition crafting = snapshot.craftingPanelPosition();
        if (crafting == null) return true;
        if (!isValidPixelCoordinate(crafting.x(), crafting.y())) return false;
        // Overlap with the crafting panel matters only when module panels are placed by pixels; in
        // grid mode any in-range crafting position passes.
        if (snapshot.customPlacementEnabled()) {
            for (Map.Entry<Integer, PixelPosition> module : validated.entrySet()) {
                if (rectanglesOverlap(crafting.x(), crafting.y(),
                        CRAFTING_PANEL_WIDTH, CRAFTING_PANEL_HEIGHT,
                        module.getValue().x(), module.getValue().y(),
                        MergeGeometry.footprintWidth(groups, module.getKey()),
                        MergeGeometry.footprintHeight(groups, module.getKey()))) return false;
            }
        }
        return true;
    }

    /**
     * Target cell example: module 0 at LEFT,0,0 moves to LEFT,0,1, held by module 1; module 1 then
     * gets LEFT,0,0 and module 0 gets LEFT,0,1. An empty target is a plain move.
     */
    public static boolean moveOrSwap(
            LayoutData layout,
            int groupIndex,
            int effectiveModuleCount,
            Edge targetEdge,
            int targetColumn,
            int targetRow
    ) {
        if (!isValidPlacement(
                layout,
                groupIndex,
                effectiveModuleCount,
                targetEdge,
                targetColumn,
                targetRow
        )) {
            return false;
        }

        // Works from resolved cells rather than stored ones, so duplicate or invalid stored
        // entries are settled before the move.
        Map<Integer, ModulePosition> resolved = resolvePositions(layout, effectiveModuleCount);
        ModulePosition currentPosition = resolved.get(groupIndex);

        if (currentPosition == null) {
            return false;
        }

        ModulePosition targetPosition = new ModulePosition(
                targetEdge,
                targetColumn,
                targetRow
        );

        // -1 means no other module resolves to the target cell.
        int occupiedGroupIndex = -1;
        for (Map.Entry<Integer, ModulePosition> entry : resolved.entrySet()) {
            if (entry.getKey() != groupIndex && entry.getValue().equals(targetPosition)) {
                occupiedGroupIndex = entry.getKey();
                break;
            }
        }

        // Every module keeps the cell it resolves to now, so one without a stored position
        // cannot reclaim its default cell from the mover.
        resolved.forEach(layout::setPosition);
        if (occupiedGroupIndex >= 0) {
            // The occupant gets the mover's resolved cell, not its stored one.
            layout.setPosition(occupiedGroupIndex, currentPosition);
        }

        // Written last, so the mover's target overrides the resolved cell that forEach wrote for
        // it.
        layout.setPosition(groupIndex, targetPosition);
        return true;
    }

    public static boolean setCustomPosition(
            LayoutData layout,
            int groupIndex,
            int effectiveModuleCount,
            int x,
            int y
    ) {
        return moveOrSwapCustom(layout, groupIndex, effectiveModuleCount, x, y);
    }

    /**
     * Rejects overlapping module panels.
     */
    public static boolean moveOrSwapCustom(
            LayoutData layout,
            int groupIndex,
            int effectiveModuleCount,
            int x,
            int y
    ) {
        int moduleCount = sanitizeModuleCount(effectiveModuleCount);
        if (!hasValidCustomCoordinates(layout, groupIndex, moduleCount, x, y)) {
            return false;
        }

        // Holds only modules that already have a pixel position, in ascending index order.
        Map<Integer, PixelPosition> positions = customPositions(layout, moduleCount);
        for (Map.Entry<Integer, PixelPosition> entry : positions.entrySet()) {
            if (entry.getKey() != groupIndex
                    && MergeGeometry.hasOwnPanel(layout, entry.getKey())
                    && rectanglesOverlap(
                            x,
                            y,
                            MergeGeometry.footprintWidth(layout, groupIndex),
                            MergeGeometry.footprintHeight(layout, groupIndex),
                            entry.getValue().x(),
                            entry.getValue().y(),
                            MergeGeometry.footprintWidth(layout, entry.getKey()),
                            MergeGeometry.footprintHeight(layout, entry.getKey())
                    )) {
                return false;
            }
        }

        // Puts the mover's new position into the copy; the layout is only changed once the whole
        // map passes.
        positions.put(groupIndex, new PixelPosition(x, y));
        // This second pass also catches overlap with the crafting panel, which the loop above does
        // not test.
        if (!isValidCustomPositionMap(layout, positions)) {
            return false;
        }

        layout.replaceCustomPositions(positions);
        return true;
    }

    /**
     * A read-only form of the custom move check that also tests the crafting panel; nothing is
     * written to the layout.
     */
    public static boolean isValidCustomPlacement(
            LayoutData layout,
            int groupIndex,
            int effectiveModuleCount,
            int x,
            int y
    ) {
        int moduleCount = sanitizeModuleCount(effectiveModuleCount);
        if (!hasValidCustomCoordinates(layout, groupIndex, moduleCount, x, y)) {
            return false;
        }
        int width = MergeGeometry.footprintWidth(layout, groupIndex);
        int height = MergeGeometry.footprintHeight(layout, groupIndex);

        for (int index = 0; index < moduleCount; index++) {
            if (index != groupIndex && MergeGeometry.hasOwnPanel(layout, index)) {
                // Modules with no stored pixel position cannot collide and are skipped.
                PixelPosition other = layout.customPositionFor(index).orElse(null);
                if (other != null && rectanglesOverlap(
                        x, y, width, height,
                        other.x(), other.y(),
                        MergeGeometry.footprintWidth(layout, index),
                        MergeGeometry.footprintHeight(layout, index)
                )) {
                    return false;
                }
            }
        }
        PixelPosition crafting = layout.craftingPanelPosition().orElse(null);
        return crafting == null || !rectanglesOverlap(
                x, y, width, height,
                crafting.x(), crafting.y(),
                CRAFTING_PANEL_WIDTH, CRAFTING_PANEL_HEIGHT
        );
    }

    public static boolean replaceCustomPositions(
            LayoutData layout,
            int effectiveModuleCount,
            Map<Integer, PixelPosition> requested
    ) {
        int moduleCount = sanitizeModuleCount(effectiveModuleCount);
        // Size equal to the module count, with every index from 0 upward present, means the keys
        // are exactly 0 to count-1 and no other keys exist.
        if (requested == null || requested.size() != moduleCount) {
            return false;
        }

        Map<Integer, PixelPosition> validated = new LinkedHashMap<>();
        for (int groupIndex = 0; groupIndex < moduleCount; groupIndex++) {
            PixelPosition position = requested.get(groupIndex);
            if (position == null
                    || !isValidPixelCoordinate(position.x(), position.y())) {
                return false;
            }
            validated.put(groupIndex, position);
        }
        // Overlap is judged with the layout's current merge groups and crafting panel position.
        if (!isValidCustomPositionMap(layout, validated)) {
            return false;
        }

        layout.replaceCustomPositions(validated);
        // Custom placement is switched on only after a full, valid set of positions has been
        // stored.
        layout.setCustomPlacementEnabled(true);
        return true;
    }

    /**
     * In grid mode only the coordinate range is checked; with custom placement on, the panel must
     * also clear every stored module footprint.
     */
    public static boolean setCraftingPanelPosition(
            LayoutData layout,
            int effectiveModuleCount,
            int x,
            int y
    ) {
        if (!isValidPixelCoordinate(x, y)) return false;
        if (layout.isCustomPlacementEnabled()) {
            int moduleCount = sanitizeModuleCount(effectiveModuleCount);
            for (int index = 0; index < moduleCount; index++) {
                if (MergeGeometry.hasOwnPanel(layout, index)) {
                    PixelPosition module = layout.customPositionFor(index).orElse(null);
                    if (module != null && rectanglesOverlap(
                            x, y, CRAFTING_PANEL_WIDTH, CRAFTING_PANEL_HEIGHT,
                            module.x(), module.y(),
                            MergeGeometry.footprintWidth(layout, index),
                            MergeGeometry.footprintHeight(layout, index)
                    )) {
                        return false;
                    }
                }
            }
        }
        layout.setCraftingPanelPosition(new PixelPosition(x, y));
        return true;
    }

    public static ModulePosition defaultPosition(int groupIndex) {
        // Indices 0-2 go LEFT and all higher ones RIGHT, always in column 0. Example: index 4
        // gives RIGHT,0,1. Index 6 gives RIGHT,0,0, the same cell as index 3, which
        // resolvePositions then relocates.
        Edge edge = groupIndex < 3 ? Edge.LEFT : Edge.RIGHT;
        return new ModulePosition(edge, 0, groupIndex % ROW_COUNT);
    }

    /**
     * Searches the preferred edge, then the opposite one. On each edge the columns start at the
     * preferred column and wrap, and within a column the rows start at the preferred row and wrap.
     * Example: RIGHT,1,2 tries RIGHT 1,2 then 1,0, 1,1, 0,2, 0,0, 0,1, then LEFT in the same
     * order.
     */
    private static ModulePosition firstFreePosition(
            Edge preferredEdge,
            int preferredColumn,
            int preferredRow,
            Set<ModulePosition> occupied
    ) {
        Edge[] edgeOrder = {
                preferredEdge,
                oppositeEdge(preferredEdge)
        };

        for (Edge edge : edgeOrder) {
            for (int columnOffset = 0; columnOffset < COLUMN_COUNT; columnOffset++) {
                int column = (preferredColumn + columnOffset) % COLUMN_COUNT;

                for (int rowOffset = 0; rowOffset < ROW_COUNT; rowOffset++) {
                    int row = (preferredRow + rowOffset) % ROW_COUNT;
                    ModulePosition candidate = new ModulePosition(edge, column, row);

                    if (!occupied.contains(candidate)) {
                        return candidate;
                    }
                }
            }
        }

        // If every scanned cell is taken, the preferred cell is returned as it is, so it can match
        // a cell already in use.
        return new ModulePosition(preferredEdge, preferredColumn, preferredRow);
    }

    public static boolean isValidPosition(ModulePosition position) {
        return position != null
                && position.edge() != null
                && validColumn(position.column())
                && validRow(position.row());
    }

    public static boolean isValidPixelCoordinate(int x, int y) {
        // Widening to long keeps Math.abs from returning a negative value for Integer.MIN_VALUE,
        // which would otherwise pass the bound.
        return Math.abs((long) x) <= CUSTOM_COORDINATE_LIMIT
                && Math.abs((long) y) <= CUSTOM_COORDINATE_LIMIT;
    }

    public static Edge oppositeEdge(Edge edge) {
        // Every edge other than LEFT maps to LEFT.
        return edge == Edge.LEFT ? Edge.RIGHT : Edge.LEFT;
    }

    private static boolean validColumn(int column) {
        return column >= 0 && column < COLUMN_COUNT;
    }

    private static boolean validRow(int row) {
        return row >= 0 && row < ROW_COUNT;
    }

    private static int sanitizeModuleCount(int effectiveModuleCount) {
        // Clamps the count to 0..CapacityMath.MAX_MODULES, so a negative count makes every loop in
        // this class run zero times.
        return Math.max(0, Math.min(effectiveModuleCount, CapacityMath.MAX_MODULES));
    }

    public static boolean rectanglesOverlap(
            int firstX, int firstY, int firstWidth, int firstHeight,
            int secondX, int secondY, int secondWidth, int secondHeight
    ) {
        // Strict comparisons mean panels that only touch do not overlap. Example: a 60-wide panel
        // at x=0 and another at x=60 give 0 < 120 but not 60 > 60, so there is no overlap.
        return firstX < secondX + secondWidth && firstX + firstWidth > secondX
                && firstY < secondY + secondHeight && firstY + firstHeight > secondY;
    }

    private static boolean hasValidCustomCoordinates(
            LayoutData layout,
            int groupIndex,
            int moduleCount,
            int x,
            int y
    ) {
        // Pixel moves are refused entirely while custom placement is off.
        return layout.isCustomPlacementEnabled()
                && groupIndex >= 0 && groupIndex < moduleCount
                && isValidPixelCoordinate(x, y);
    }

    private static Map<Integer, PixelPosition> customPositions(
            LayoutData layout,
            int moduleCount
    ) {
        Map<Integer, PixelPosition> positions = new LinkedHashMap<>();
        for (int groupIndex = 0; groupIndex < moduleCount; groupIndex++) {
            PixelPosition position = layout.customPositionFor(groupIndex).orElse(null);
            if (position != null) positions.put(groupIndex, position);
        }
        return positions;
    }

    /**
     * Compares each positioned module against the ones accepted before it and against the crafting
     * panel. Modules without their own panel are range-checked only.
     */
    private static boolean isValidCustomPositionMap(
            LayoutData layout,
            Map<Integer, PixelPosition> positions
    ) {
        Map<Integer, PixelPosition> validated = new LinkedHashMap<>();
        for (Map.Entry<Integer, PixelPosition> entry : positions.entrySet()) {
            PixelPosition position = entry.getValue();
            if (position == null
                    || !isValidPixelCoordinate(position.x(), position.y())) {
                return false;
            }
            if (!MergeGeometry.hasOwnPanel(layout, entry.getKey())) continue;
            int width = MergeGeometry.footprintWidth(layout, entry.getKey());
            int height = MergeGeometry.footprintHeight(layout, entry.getKey());
            for (Map.Entry<Integer, PixelPosition> validatedEntry : validated.entrySet()) {
                PixelPosition other = validatedEntry.getValue();
                if (rectanglesOverlap(
                        position.x(), position.y(), width, height,
                        other.x(), other.y(),
                        MergeGeometry.footprintWidth(layout, validatedEntry.getKey()),
                        MergeGeometry.footprintHeight(layout, validatedEntry.getKey())
                )) {
                    return false;
                }
            }
            PixelPosition crafting = layout.craftingPanelPosition().orElse(null);
            if (crafting != null && rectanglesOverlap(
                    position.x(), position.y(), width, height,
                    crafting.x(), crafting.y(),
                    CRAFTING_PANEL_WIDTH, CRAFTING_PANEL_HEIGHT
            )) {
                return false;
            }
            validated.put(entry.getKey(), position);
        }
        return true;
    }
}
