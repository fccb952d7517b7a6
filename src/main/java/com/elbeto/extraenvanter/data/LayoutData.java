/*
 * Holds a layout for inventory modules. Module colors are shared by all scopes, while each scope
 * keeps its own dock grid positions, free pixel positions, merge groups, custom-placement flag and
 * crafting panel position. There are also three saved custom-layout slots shared by all scopes.
 * Callers choose a scope with setActiveScope, and every position and merge method then reads or
 * writes only that scope; read methods use a lookup that never adds scopes. A merge request must
 * pass checks on size, distinct in-range members, grid bounds and edge connectivity before a group
 * is stored. The state round-trips through NBT via save and load, which also accepts an older flat
 * format, and through a network buffer via writeBuf and readBuf, whose field order must match
 * exactly.
 */
package com.elbeto.extraenvanter.data;

import com.elbeto.extraenvanter.logic.CapacityMath;
import com.elbeto.extraenvanter.logic.LayoutValidator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;

public final class LayoutData {
    /**
     * The two dock sides. firstFreePosition fills LEFT before RIGHT because it walks values() in
     * declaration order.
     */
    public enum Edge {LEFT, RIGHT}

    /**
     * Written into every saved tag under StyleVersion.
     */
    private static final int STYLE_VERSION = 4;
    public static final int DEFAULT_COLOR = 0xFF808080;
    /**
     * Saved layout slots are numbered 0 to CUSTOM_LAYOUT_SLOT_COUNT - 1, so
     * isValidCustomLayoutSlot accepts 0, 1 and 2 and rejects everything else.
     */
    public static final int CUSTOM_LAYOUT_SLOT_COUNT = 3;
    public static final int CRAFTING_PANEL_INDEX = 6;

    /**
     * Scope used when setActiveScope receives null or an empty string, and the only scope the
     * legacy flat NBT format can fill.
     */
    public static final String VANILLA_SCOPE = "vanilla";

    /**
     * Inclusive bounds on how many modules one merge group holds, enforced by canMerge,
     * readMergeGroups and readScopeBuf.
     */
    public static final int MIN_MERGE_GROUP_SIZE = 2;
    public static final int MAX_MERGE_GROUP_SIZE = 6;

    /**
     * Grid position inside a dock.
     */
    public record ModulePosition(Edge edge, int column, int row) {
    }

    /**
     * Free x/y placement stored for modules, the crafting panel and saved layout slots, separate
     * from the dock grid.
     */
    public record PixelPosition(int x, int y) {
    }

    /**
     * One module of a merge group and the grid cell it fills; column and row become relative to
     * the group once the MergeGroup constructor normalizes them.
     */
    public record MergeCell(int moduleIndex, int column, int row) {
    }

    /**
     * Immutable merge group whose compact constructor shifts cells so the smallest column and row
     * become 0, then sorts them by row and then by column. For cells (5,2,3), (7,3,3), (9,2,4) the
     * shift is (2,3), giving (5,0,0), (7,1,0), (9,0,1), so leader() is module 5 and both
     * columnCount() and rowCount() are 2. Two groups with the same shape and members at different
     * offsets therefore compare equal as records.
     */
    public record MergeGroup(List<MergeCell> cells) {
        public MergeGroup {
            // Works on a copy because replaceAll and sort mutate in place, so the caller's list is
            // never changed.
            List<MergeCell> normalized = new ArrayList<>(cells);
            int minColumn = Integer.MAX_VALUE;
            int minRow = Integer.MAX_VALUE;
            for (MergeCell cell : normalized) {
                minColumn = Math.min(minColumn, cell.column());
                minRow = Math.min(minRow, cell.row());
            }
            // With no cells the minimums stay at Integer.MAX_VALUE and shifting is skipped;
            // leader() requires at least one cell.
            if (!normalized.isEmpty()) {
                int columnShift = minColumn;
                int rowShift = minRow;
                normalized.replaceAll(cell -> new MergeCell(
                        cell.moduleIndex(),
                        cell.column() - columnShift,
                        cell.row() - rowShift
                ));
                normalized.sort(Comparator.comparingInt(MergeCell::row).thenComparingInt(MergeCell::column));
            }
            // List.copyOf makes the stored list unmodifiable, so cells() cannot be altered through
            // the record.
            cells = List.copyOf(normalized);
        }

        /**
         * The first cell after sorting, which is the module in the top row with the smallest
         * column.
         */
        public int leader() {
            return cells.get(0).moduleIndex();
        }

        public int size() {
            return cells.size();
        }

        /**
         * Module indices in the same row-major order as cells.
         */
        public List<Integer> members() {
            List<Integer> members = new ArrayList<>(cells.size());
            for (MergeCell cell : cells) {
                members.add(cell.moduleIndex());
            }
            return List.copyOf(members);
        }

        public boolean contains(int moduleIndex) {
            return cellOf(moduleIndex).isPresent();
        }

        public Optional<MergeCell> cellOf(int moduleIndex) {
            for (MergeCell cell : cells) {
                if (cell.moduleIndex() == moduleIndex) return Optional.of(cell);
            }
            return Optional.empty();
        }

        /**
         * Coordinates are the normalized ones, relative to the group's top-left corner.
         */
        public boolean occupies(int column, int row) {
            for (MergeCell cell : cells) {
                if (cell.column() == column && cell.row() == row) return true;
            }
            return false;
        }

        /**
         * Width of the bounding box: the largest normalized column plus one, because the smallest
         * column is 0; rowCount works the same way for rows.
         */
        public int columnCount() {
            int max = 0;
            for (MergeCell cell : cells) max = Math.max(max, cell.column());
            return max + 1;
        }

        public int rowCount() {
            int max = 0;
            for (MergeCell cell : cells) max = Math.max(max, cell.row());
            return max + 1;
        }
    }

    /**
     * Grid yerleşimi ve merge durumu her scope için ayrı tutulur. Renkler global kalır.
     */
    private static final class ScopedPositions {
        /**
         * Dock grid slot for each module index.
         */
        private final Map<Integer, ModulePosition> modulePositions = new HashMap<>();
        /**
         * Free pixel positions keyed by module index.
         */
        private final Map<Integer, PixelPosition> customModulePositions = new HashMap<>();
        /**
         * When groups are added through mergeModules or the readers, no module appears in two
         * groups of the same scope.
         */
        private final List<MergeGroup> mergeGroups = new ArrayList<>();
        private boolean customPlacementEnabled;
        /**
         * Null means no panel position is set in this scope.
         */
        private PixelPosition craftingPanelPosition;

        /**
         * save and writeBuf skip empty scopes, so a scope whose last setting was cleared
         * disappears from serialized data.
         */
        private boolean isEmpty() {
            return modulePositions.isEmpty() && customModulePositions.isEmpty() && mergeGroups.isEmpty()
                    && !customPlacementEnabled && craftingPanelPosition == null;
        }
    }

    /**
     * Shared placeholder returned by scopeReadOnly for a scope with no entry. Only read paths
     * reach it, so nothing is ever written into it.
     */
    private static final ScopedPositions EMPTY_SCOPE = new ScopedPositions();

    /**
     * Colors keyed by module index and shared across scopes; a missing key means DEFAULT_COLOR.
     */
    private final Map<Integer, Integer> moduleColors = new HashMap<>();
    /**
     * Scope name mapped to its positions; scope() creates entries lazily.
     */
    private final Map<String, ScopedPositions> scopes = new LinkedHashMap<>();
    private String activeScope = VANILLA_SCOPE;

    // Kaydedilen özel düzen yuvaları scope'tan bağımsız, globaldir.
    // Aktif scope değişikliği kayıtlı düzenleri otomatik olarak yüklemez.
    private final Map<Integer, Map<Integer, PixelPosition>> savedCustomLayouts = new HashMap<>();
    /**
     * Crafting panel position for each saved slot, keyed like savedCustomLayouts. A slot saved
     * while no panel position was set has no entry here.
     */
    private final Map<Integer, PixelPosition> savedCraftingPanelPositions = new HashMap<>();
    /**
     * Defaults to true, which matches what load uses when the tag lacks MergeWithVanillaStyle.
     */
    private boolean mergeWithVanillaStyle = true;
    /**
     * Null means no explicit color, and craftingPanelColor() then returns DEFAULT_COLOR.
     */
    private Integer craftingPanelColor;
    /**
     * setColor and setCraftingPanelColor turn this on; resetColor and resetCraftingPanelColor
     * leave it on.
     */
    private boolean customColorsEnabled;

    public void setActiveScope(String scope) {
        // Null or empty falls back to VANILLA_SCOPE, so activeScope is never null.
        this.activeScope = scope != null && !scope.isEmpty() ? scope : VANILLA_SCOPE;
    }

    public String activeScope() {
        return activeScope;
    }

    /**
     * Creating accessor for writers: it adds an empty ScopedPositions for the active scope on
     * first use.
     */
    private ScopedPositions scope() {
        return scopes.computeIfAbsent(activeScope, key -> new ScopedPositions());
    }

    /**
     * Non-creating accessor for readers, so querying an unused scope leaves scopes unchanged.
     */
    private ScopedPositions scopeReadOnly() {
        ScopedPositions existing = scopes.get(activeScope);
        return existing != null ? existing : EMPTY_SCOPE;
    }

    public int colorFor(int groupIndex) {
        return moduleColors.getOrDefault(groupIndex, DEFAULT_COLOR);
    }

    public boolean hasExplicitColor(int groupIndex) {
        return moduleColors.containsKey(groupIndex);
    }

    public void setColor(int groupIndex, int argb) {
        this.customColorsEnabled = true;
        moduleColors.put(groupIndex, argb);
    }

    public void resetColor(int groupIndex) {
        moduleColors.remove(groupIndex);
    }

    public Optional<ModulePosition> positionFor(int groupIndex) {
        return Optional.ofNullable(scopeReadOnly().modulePositions.get(groupIndex));
    }

    public void setPosition(int groupIndex, ModulePosition position) {
        scope().modulePositions.put(groupIndex, position);
    }

    public void clearPositions() {
        scope().modulePositions.clear();
    }

    public boolean isCustomPlacementEnabled() {
        return scopeReadOnly().customPlacementEnabled;
    }

    public void setCustomPlacementEnabled(boolean enabled) {
        scope().customPlacementEnabled = enabled;
    }

    public Optional<PixelPosition> customPositionFor(int groupIndex) {
        return Optional.ofNullable(scopeReadOnly().customModulePositions.get(groupIndex));
    }

    public void setCustomPosition(int groupIndex, PixelPosition position) {
        scope().customModulePositions.put(groupIndex, position);
    }

    public void clearCustomPositions() {
        scope().customModulePositions.clear();
    }

    /**
     * Returns an unmodifiable copy so callers cannot change the stored groups.
     */
    public List<MergeGroup> mergeGroups() {
        return List.copyOf(scopeReadOnly().mergeGroups);
    }

    /**
     * Linear scan of the active scope's groups. When groups come through mergeModules a module is
     * in at most one group, so the first match is the only one.
     */
    public Optional<MergeGroup> mergeGroupOf(int moduleIndex) {
        for (MergeGroup group : scopeReadOnly().mergeGroups) {
            if (group.contains(moduleIndex)) return Optional.of(group);
        }
        return Optional.empty();
    }

    public boolean isMerged(int moduleIndex) {
        return mergeGroupOf(moduleIndex).isPresent();
    }

    /**
     * Grubun lideri sol üst hücredeki modüldür; bir gruba ait olmayan modül kendi lideridir.
     */
    public boolean isMergeLeader(int moduleIndex) {
        return mergeGroupOf(moduleIndex).map(group -> group.leader() == moduleIndex).orElse(true);
    }

    /**
     * Accepts 2 to 6 distinct module indices, each in [0, CapacityMath.MAX_MODULES) and not
     * already in a group of the active scope. For example, [3, 3] fails the duplicate check
     * because the TreeSet shrinks to one element, and [1] fails the size check.
     */
    public boolean canMerge(List<Integer> moduleIndices) {
        if (moduleIndices == null
                || moduleIndices.size() < MIN_MERGE_GROUP_SIZE
                || moduleIndices.size() > MAX_MERGE_GROUP_SIZE) {
            return false;
        }
        Set<Integer> unique = new TreeSet<>(moduleIndices);
        if (unique.size() != moduleIndices.size()) return false;
        for (int moduleIndex : moduleIndices) {
            if (moduleIndex < 0 || moduleIndex >= CapacityMath.MAX_MODULES || isMerged(moduleIndex)) {
                return false;
            }
        }
        return true;
    }

    public boolean mergeModules(List<MergeCell> cells) {
        // Validation runs before anything is stored, so the list only gains groups that pass both
        // the shape and membership checks. The MergeGroup constructor then normalizes the
        // coordinates.
        if (cells == null || !canMergeCells(cells)) {
            return false;
        }
        scope().mergeGroups.add(new MergeGroup(cells));
        return true;
    }

    public boolean canMergeCells(List<MergeCell> cells) {
        // Shape is checked first; only the module indices are then passed on to canMerge.
        if (!isValidShape(cells)) return false;
        List<Integer> members = new ArrayList<>(cells.size());
        for (MergeCell cell : cells) {
            members.add(cell.moduleIndex());
        }
        return canMerge(members);
    }

    /**
     * Hücreler ızgara içinde, çakışmasız ve kenardan birbirine bağlı mı?
     */
    public static boolean isValidShape(List<MergeCell> cells) {
        if (cells == null || cells.isEmpty()) return false;
        // Cells are keyed as "column:row" strings, so a failed add means two cells share a
        // position.
        Set<String> occupied = new HashSet<>();
        for (MergeCell cell : cells) {
            // Raw column and row must each lie in 0 to 5 before normalization, so a shape wider or
            // taller than six cells is rejected, and one null cell rejects the whole list.
            if (cell == null || cell.column() < 0 || cell.column() >= 6
                    || cell.row() < 0 || cell.row() >= 6
                    || !occupied.add(cell.column() + ":" + cell.row())) {
                return false;
            }
        }
        return isEdgeConnected(cells);
    }

    /**
     * Seçili hücrelerin eski gruplarını dağıtıp yeni bir grup kurar;
     * başarısız olursa önceki gruplar geri yüklenir.
     */
    public boolean remergeModules(List<MergeCell> cells, int moduleCount) {
        // Each module index must be below moduleCount; negative indices pass this loop and are
        // rejected later by canMerge.
        if (cells == null) return false;
        for (MergeCell cell : cells) {
            if (cell == null || cell.moduleIndex() >= moduleCount) return false;
        }
        ScopedPositions target = scope();
        // Snapshot of the active scope's groups, taken before any split so it can be used for
        // rollback.
        List<MergeGroup> previous = new ArrayList<>(target.mergeGroups);
        // Any group containing a selected module is dissolved as a whole, including its unselected
        // members. This must come before mergeModules because canMerge rejects modules that are
        // still merged.
        for (MergeCell cell : cells) {
            splitMergeGroup(cell.moduleIndex());
        }
        if (mergeModules(cells)) return true;
        // On failure the previous groups are restored in their original order, so a rejected
        // remerge leaves the scope as it was.
        target.mergeGroups.clear();
        target.mergeGroups.addAll(previous);
        return false;
    }

    /**
     * Breadth-first search over four-neighbour steps from the first cell, removing each reached
     * "column:row" key; the shape is connected only if no key remains. For (0,0), (1,0), (1,1)
     * every cell is reached, while (0,0), (1,1) touch only diagonally and fail. Duplicate cells
     * collapse into one key.
     */
    public static boolean isEdgeConnected(List<MergeCell> cells) {
        if (cells == null || cells.isEmpty()) return false;
        Set<String> unreached = new HashSet<>();
        for (MergeCell cell : cells) {
            if (cell == null) return false;
            unreached.add(cell.column() + ":" + cell.row());
        }
        MergeCell first = cells.get(0);
        Deque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[]{first.column(), first.row()});
        unreached.remove(first.column() + ":" + first.row());
        // Right, left, down and up; diagonal neighbours are never stepped to.
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!queue.isEmpty()) {
            int[] current = queue.poll();
            for (int[] step : steps) {
                int column = current[0] + step[0];
                int row = current[1] + step[1];
                // remove returns true only for a cell of the shape not yet visited, which both
                // skips cells outside the shape and prevents revisits.
                if (unreached.remove(column + ":" + row)) {
                    queue.add(new int[]{column, row});
                }
            }
        }
        return unreached.isEmpty();
    }

    public boolean splitMergeGroup(int moduleIndex) {
        // Removes every group in the active scope that lists the module and reports whether any
        // was removed; it creates the scope entry if it is absent.
        return scope().mergeGroups.removeIf(group -> group.members().contains(moduleIndex));
    }

    public void clearMergeGroups() {
        scope().mergeGroups.clear();
    }

    /**
     * Merge gruplarını verilen listeyle değiştirir. Geçersiz grup varsa işlem tamamen geri alınır.
     */
    public boolean replaceMergeGroups(List<MergeGroup> groups) {
        // The list is cleared first, so mergeModules checks each incoming group only against
        // groups already accepted from the same list. If two groups share a module, the second
        // fails and the whole list is rolled back. A null list simply clears all groups and
        // returns true.
        ScopedPositions target = scope();
        List<MergeGroup> previous = new ArrayList<>(target.mergeGroups);
        target.mergeGroups.clear();
        if (groups != null) {
            for (MergeGroup group : groups) {
                if (group == null || !mergeModules(group.cells())) {
                    target.mergeGroups.clear();
                    target.mergeGroups.addAll(previous);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Verilen haritanın kopyası alınır; çağıranın haritası sonradan değişse de etkilenmez.
     */
    public void replaceCustomPositions(Map<Integer, PixelPosition> positions) {
        // Replaces the active scope's free positions wholesale, dropping entries for modules not
        // in the new map.
        ScopedPositions target = scope();
        target.customModulePositions.clear();
        target.customModulePositions.putAll(new LinkedHashMap<>(positions));
    }

    public Optional<PixelPosition> craftingPanelPosition() {
        return Optional.ofNullable(scopeReadOnly().craftingPanelPosition);
    }

    public void setCraftingPanelPosition(PixelPosition position) {
        scope().craftingPanelPosition = position;
    }

    public void resetCraftingPanelPosition() {
        // Uses a direct lookup instead of scope(), so resetting an unused scope does not create
        // it.
        ScopedPositions existing = scopes.get(activeScope);
        if (existing != null) existing.craftingPanelPosition = null;
    }

    public int craftingPanelColor() {
        return craftingPanelColor != null ? craftingPanelColor : DEFAULT_COLOR;
    }

    public boolean hasExplicitCraftingPanelColor() {
        return craftingPanelColor != null;
    }

    public void setCraftingPanelColor(int argb) {
        this.customColorsEnabled = true;
        craftingPanelColor = argb;
    }

    public void resetCraftingPanelColor() {
        craftingPanelColor = null;
    }

    /**
     * Aktif scope'taki, moduleCount altındaki modüllerin özel konumlarını sıralı olarak döndürür.
     */
    public Map<Integer, PixelPosition> customPositionSnapshot(int moduleCount) {
        // Indices are walked from 0 to moduleCount - 1, so negative keys and keys at or above
        // moduleCount are left out and the result is in ascending order. With moduleCount 3 and
        // positions for 2, 0 and 7, the result is {0, 2}.
        Map<Integer, PixelPosition> customModulePositions = scopeReadOnly().customModulePositions;
        Map<Integer, PixelPosition> snapshot = new LinkedHashMap<>();
        for (int moduleIndex = 0; moduleIndex < moduleCount; ++moduleIndex) {
            PixelPosition position = customModulePositions.get(moduleIndex);
            if (position != null) snapshot.put(moduleIndex, position);
        }
        return snapshot;
    }

    public void saveCurrentCustomLayout(int slot, int moduleCount) {
        // A slot outside 0 to 2 is ignored without error. The slot stores a fresh map, so later
        // edits to the active scope do not change it.
        if (!isValidCustomLayoutSlot(slot)) {
            return;
        }
        savedCustomLayouts.put(slot, new LinkedHashMap<>(customPositionSnapshot(moduleCount)));
        // Panel konumu yoksa yuvadaki eski panel konumu silinir.
        PixelPosition craftingPanelPosition = scopeReadOnly().craftingPanelPosition;
        if (craftingPanelPosition == null) {
            savedCraftingPanelPositions.remove(slot);
        } else {
            savedCraftingPanelPositions.put(slot, craftingPanelPosition);
        }
    }

    /**
     * True only when the slot holds exactly moduleCount entries and every index from 0 to
     * moduleCount - 1 is among them. With moduleCount 3, a slot holding {0, 1, 5} has size 3 but
     * its snapshot has only 2 entries, so the result is false.
     */
    public boolean hasSavedCustomLayout(int slot, int moduleCount) {
        if (!isValidCustomLayoutSlot(slot)) return false;
        Map<Integer, PixelPosition> saved = savedCustomLayouts.get(slot);
        return saved != null
                && saved.size() == moduleCount
                && savedCustomPositionSnapshot(slot, moduleCount).size() == moduleCount;
    }

    /**
     * The slot range is not checked here; an unused slot gives an empty map.
     */
    public Map<Integer, PixelPosition> savedCustomPositionSnapshot(int slot, int moduleCount) {
        Map<Integer, PixelPosition> snapshot = new LinkedHashMap<>();
        Map<Integer, PixelPosition> saved = savedCustomLayouts.get(slot);
        if (saved == null) return snapshot;
        for (int moduleIndex = 0; moduleIndex < moduleCount; ++moduleIndex) {
            PixelPosition position = saved.get(moduleIndex);
            if (position != null) {
                snapshot.put(moduleIndex, position);
            }
        }
        return snapshot;
    }

    public Optional<PixelPosition> savedCraftingPanelPosition(int slot) {
        return isValidCustomLayoutSlot(slot)
                ? Optional.ofNullable(savedCraftingPanelPositions.get(slot))
                : Optional.empty();
    }

    /**
     * Yuvada kayıtlı panel konumu yoksa aktif scope'un panel konumu temizlenir.
     */
    public void restoreSavedCraftingPanelPosition(int slot) {
        if (!isValidCustomLayoutSlot(slot)) return;
        // Writes through scope(), so the active scope's entry is created even when the value set
        // is null.
        scope().craftingPanelPosition = savedCraftingPanelPositions.get(slot);
    }

    private static boolean isValidCustomLayoutSlot(int slot) {
        return slot >= 0 && slot < CUSTOM_LAYOUT_SLOT_COUNT;
    }

    /**
     * Same wholesale replacement as replaceCustomPositions, but for dock grid positions.
     */
    public void replacePositions(Map<Integer, ModulePosition> positions) {
        ScopedPositions target = scope();
        target.modulePositions.clear();
        target.modulePositions.putAll(new LinkedHashMap<>(positions));
    }

    /**
     * Removes the module's color, its grid and free positions in every scope rather than only the
     * active one, and its entry in every saved layout. Merge groups and saved panel positions are
     * left untouched.
     */
    public void clearGroup(int groupIndex) {
        moduleColors.remove(groupIndex);
        for (ScopedPositions positions : scopes.values()) {
            positions.modulePositions.remove(groupIndex);
            positions.customModulePositions.remove(groupIndex);
        }
        savedCustomLayouts.values().forEach(layout -> layout.remove(groupIndex));
    }

    /**
     * Only dock grid positions of the active scope count; merge groups and free pixel positions
     * are not considered. Passing -1 as excludingGroupIndex excludes nothing unless some module
     * has index -1.
     */
    public boolean isOccupied(Edge edge, int column, int row, int excludingGroupIndex) {
        for (Map.Entry<Integer, ModulePosition> entry : scopeReadOnly().modulePositions.entrySet()) {
            if (entry.getKey() == excludingGroupIndex) continue;
            ModulePosition position = entry.getValue();
            if (position.edge() == edge && position.column() == column && position.row() == row) return true;
        }
        return false;
    }

    /**
     * Scans LEFT then RIGHT, and within an edge walks every row of column 0 before moving to
     * column 1. So with LEFT (0,0) taken, the result is LEFT (0,1). An empty result means every
     * cell on both edges is occupied.
     */
    public Optional<ModulePosition> firstFreePosition() {
        for (Edge edge : Edge.values()) {
            for (int column = 0; column < LayoutValidator.COLUMN_COUNT; ++column) {
                for (int row = 0; row < LayoutValidator.ROW_COUNT; ++row) {
                    if (!isOccupied(edge, column, row, -1)) {
                        return Optional.of(new ModulePosition(edge, column, row));
                    }
                }
            }
        }
        return Optional.empty();
    }

    public boolean isMergeWithVanillaStyle() {
        return mergeWithVanillaStyle;
    }

    public void setMergeWithVanillaStyle(boolean value) {
        mergeWithVanillaStyle = value;
    }

    /**
     * Colors, scopes, slots and positions are all written in sorted key order, so equal layouts
     * produce equal tags. Empty scopes and invalid slots are omitted. CraftingPanelColor is
     * written only when set, so load can treat its presence as meaningful.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("StyleVersion", STYLE_VERSION);
        tag.putBoolean("MergeWithVanillaStyle", mergeWithVanillaStyle);
        tag.putBoolean("CustomColorsEnabled", customColorsEnabled);
        ListTag colors = new ListTag();
        new TreeSet<>(moduleColors.keySet()).forEach(groupIndex -> {
            CompoundTag colorTag = new CompoundTag();
            colorTag.putInt("Group", groupIndex);
            colorTag.putInt("Color", moduleColors.get(groupIndex));
            colors.add(colorTag);
        });
        tag.put("Colors", colors);
        ListTag scopesTag = new ListTag();
        new TreeSet<>(scopes.keySet()).forEach(scopeKey -> {
            ScopedPositions positions = scopes.get(scopeKey);
            // This return ends only the current lambda call and acts as a continue over the scope
            // names.
            if (positions.isEmpty()) return;
            scopesTag.add(saveScope(scopeKey, positions));
        });
        tag.put("Scopes", scopesTag);
        ListTag savedCustomLayoutsTag = new ListTag();
        savedCustomLayouts.entrySet().stream()
                .filter(entry -> isValidCustomLayoutSlot(entry.getKey()))
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    CompoundTag savedLayoutTag = new CompoundTag();
                    savedLayoutTag.putInt("Slot", entry.getKey());
                    ListTag positions = new ListTag();
                    entry.getValue().entrySet().stream()
                            .sorted(Map.Entry.comparingByKey())
                            .forEach(position -> {
                                CompoundTag positionTag = new CompoundTag();
                                positionTag.putInt("Group", position.getKey());
                                positionTag.putInt("X", position.getValue().x());
                                positionTag.putInt("Y", position.getValue().y());
                                positions.add(positionTag);
                            });
                    savedLayoutTag.put("Positions", positions);
                    // The panel position is written under the slot only when one was saved; load
                    // reads it back only when both X and Y are present.
                    PixelPosition savedCraftingPanel = savedCraftingPanelPositions.get(entry.getKey());
                    if (savedCraftingPanel != null) {
                        CompoundTag craftingPanel = new CompoundTag();
                        craftingPanel.putInt("X", savedCraftingPanel.x());
                        craftingPanel.putInt("Y", savedCraftingPanel.y());
                        savedLayoutTag.put("CraftingPanel", craftingPanel);
                    }
                    savedCustomLayoutsTag.add(savedLayoutTag);
                });
        tag.put("SavedCustomLayouts", savedCustomLayoutsTag);
        if (craftingPanelColor != null) {
            tag.putInt("CraftingPanelColor", craftingPanelColor);
        }
        return tag;
    }

    /**
     * Geçersiz veya çakışan grupları atlar.
     */
    private static void readMergeGroups(CompoundTag scopeTag, ScopedPositions positions) {
        // Each entry holds a flat "Cells" int array of (module, column, row) triples, so a length
        // of 9 means three cells. A group is skipped if the length is not a multiple of 3, the
        // count is outside 2 to 6, a member is out of range or repeated, a cell repeats,
        // isValidShape fails, or a member already belongs to an earlier accepted group of this
        // scope.
        if (!scopeTag.contains("MergeGroups", 9)) return;
        // Filled only from accepted groups, so the earliest valid group that claims a module wins.
        Set<Integer> alreadyGrouped = new TreeSet<>();
        ListTag mergeGroupsTag = scopeTag.getList("MergeGroups", 10);
        for (int i = 0; i < mergeGroupsTag.size(); i++) {
            int[] flat = mergeGroupsTag.getCompound(i).getIntArray("Cells");
            if (flat.length % 3 != 0) continue;
            int cellCount = flat.length / 3;
            if (cellCount < MIN_MERGE_GROUP_SIZE || cellCount > MAX_MERGE_GROUP_SIZE) continue;
            List<MergeCell> cells = new ArrayList<>(cellCount);
            Set<Integer> seenMembers = new TreeSet<>();
            Set<String> seenCells = new HashSet<>();
            boolean valid = true;
            for (int c = 0; c < cellCount; c++) {
                int member = flat[c * 3];
                int column = flat[c * 3 + 1];
                int row = flat[c * 3 + 2];
                // Only negative coordinates are rejected here; isValidShape below also caps column
                // and row at 5.
                if (member < 0 || member >= CapacityMath.MAX_MODULES
                        || column < 0 || row < 0
                        || !seenMembers.add(member)
                        || alreadyGrouped.contains(member)
                        || !seenCells.add(column + ":" + row)) {
                    valid = false;
                    break;
                }
                cells.add(new MergeCell(member, column, row));
            }
            if (valid && isValidShape(cells)) {
                alreadyGrouped.addAll(seenMembers);
                positions.mergeGroups.add(new MergeGroup(cells));
            }
        }
    }

    /**
     * The indices are the union of both position maps, so a module with only a free position still
     * gets a Groups entry, without Edge keys. Edge is stored by enum name so loadCurrentFormat can
     * use Edge.valueOf. Merge cells are flattened into triples in their normalized order, the
     * layout readMergeGroups expects.
     */
    private static CompoundTag saveScope(String scopeKey, ScopedPositions positions) {
        CompoundTag scopeTag = new CompoundTag();
        scopeTag.putString("Scope", scopeKey);
        scopeTag.putBoolean("CustomPlacementEnabled", positions.customPlacementEnabled);
        ListTag groups = new ListTag();
        Set<Integer> indices = new TreeSet<>();
        indices.addAll(positions.modulePositions.keySet());
        indices.addAll(positions.customModulePositions.keySet());
        for (int groupIndex : indices) {
            CompoundTag groupTag = new CompoundTag();
            groupTag.putInt("Group", groupIndex);
            ModulePosition position = positions.modulePositions.get(groupIndex);
            if (position != null) {
                groupTag.putString("Edge", position.edge().name());
                groupTag.putInt("Column", position.column());
                groupTag.putInt("Row", position.row());
            }
            PixelPosition customPosition = positions.customModulePositions.get(groupIndex);
            if (customPosition != null) {
                groupTag.putInt("CustomX", customPosition.x());
                groupTag.putInt("CustomY", customPosition.y());
            }
            groups.add(groupTag);
        }
        scopeTag.put("Groups", groups);
        if (positions.craftingPanelPosition != null) {
            CompoundTag craftingPanel = new CompoundTag();
            craftingPanel.putInt("X", positions.craftingPanelPosition.x());
            craftingPanel.putInt("Y", positions.craftingPanelPosition.y());
            scopeTag.put("CraftingPanel", craftingPanel);
        }
        if (!positions.mergeGroups.isEmpty()) {
            ListTag mergeGroupsTag = new ListTag();
            for (MergeGroup group : positions.mergeGroups) {
                CompoundTag groupTag = new CompoundTag();
                int[] flat = new int[group.cells().size() * 3];
                for (int i = 0; i < group.cells().size(); i++) {
                    MergeCell cell = group.cells().get(i);
                    flat[i * 3] = cell.moduleIndex();
                    flat[i * 3 + 1] = cell.column();
                    flat[i * 3 + 2] = cell.row();
                }
                groupTag.putIntArray("Cells", flat);
                mergeGroupsTag.add(groupTag);
            }
            scopeTag.put("MergeGroups", mergeGroupsTag);
        }
        return scopeTag;
    }

    public static LayoutData load(CompoundTag tag) {
        LayoutData layout = new LayoutData();
        // A missing MergeWithVanillaStyle key loads as true, while a missing CustomColorsEnabled
        // key loads as false. activeScope is not read from the tag and stays VANILLA_SCOPE.
        layout.mergeWithVanillaStyle = !tag.contains("MergeWithVanillaStyle")
                || tag.getBoolean("MergeWithVanillaStyle");
        layout.customColorsEnabled = tag.getBoolean("CustomColorsEnabled");
        // The presence of a Scopes list selects the current format; otherwise the flat format is
        // assumed.
        if (tag.contains("Scopes", 9)) {
            loadCurrentFormat(tag, layout);
        } else {
            // Eski düz format yalnızca vanilla scope içerir.
            loadLegacyFlatFormat(tag, layout);
        }
        // A repeated slot number overwrites the earlier entry, and a missing list yields no slots.
        ListTag savedCustomLayouts = tag.getList("SavedCustomLayouts", 10);
        for (int i = 0; i < savedCustomLayouts.size(); i++) {
            CompoundTag savedLayoutTag = savedCustomLayouts.getCompound(i);
            int slot = savedLayoutTag.getInt("Slot");
            if (!isValidCustomLayoutSlot(slot)) continue;
            Map<Integer, PixelPosition> positions = new LinkedHashMap<>();
            ListTag positionTags = savedLayoutTag.getList("Positions", 10);
            for (int positionIndex = 0; positionIndex < positionTags.size(); positionIndex++) {
                CompoundTag positionTag = positionTags.getCompound(positionIndex);
                positions.put(positionTag.getInt("Group"),
                        new PixelPosition(positionTag.getInt("X"), positionTag.getInt("Y")));
            }
            layout.savedCustomLayouts.put(slot, positions);
            if (savedLayoutTag.contains("CraftingPanel", 10)) {
                CompoundTag craftingPanel = savedLayoutTag.getCompound("CraftingPanel");
                if (craftingPanel.contains("X") && craftingPanel.contains("Y")) {
                    layout.savedCraftingPanelPositions.put(slot,
                            new PixelPosition(craftingPanel.getInt("X"), craftingPanel.getInt("Y")));
                }
            }
        }
        // The single legacy SavedCustomLayout list is read only when no slotted layout was found.
        // It goes into slot 0 without a panel position.
        if (layout.savedCustomLayouts.isEmpty()) {
            ListTag legacySavedLayout = tag.getList("SavedCustomLayout", 10);
            if (!legacySavedLayout.isEmpty()) {
                Map<Integer, PixelPosition> positions = new LinkedHashMap<>();
                for (int i = 0; i < legacySavedLayout.size(); i++) {
                    CompoundTag positionTag = legacySavedLayout.getCompound(i);
                    positions.put(positionTag.getInt("Group"),
                            new PixelPosition(positionTag.getInt("X"), positionTag.getInt("Y")));
                }
                layout.savedCustomLayouts.put(0, positions);
            }
        }
        // A stored panel color turns customColorsEnabled on even when the flag itself was saved as
        // false.
        if (tag.contains("CraftingPanelColor")) {
            layout.craftingPanelColor = tag.getInt("CraftingPanelColor");
            layout.customColorsEnabled = true;
        }
        return layout;
    }

    /**
     * Module colors are read only here in the current format; entries without a Color key are
     * skipped.
     */
    private static void loadCurrentFormat(CompoundTag tag, LayoutData layout) {
        ListTag colors = tag.getList("Colors", 10);
        for (int i = 0; i < colors.size(); i++) {
            CompoundTag colorTag = colors.getCompound(i);
            if (colorTag.contains("Color")) {
                layout.moduleColors.put(colorTag.getInt("Group"), colorTag.getInt("Color"));
            }
        }
        ListTag scopesTag = tag.getList("Scopes", 10);
        for (int i = 0; i < scopesTag.size(); i++) {
            CompoundTag scopeTag = scopesTag.getCompound(i);
            String scopeKey = scopeTag.getString("Scope");
            // A scope with an empty name is dropped, and a later scope with the same name replaces
            // an earlier one.
            if (scopeKey.isEmpty()) continue;
            ScopedPositions positions = new ScopedPositions();
            positions.customPlacementEnabled = scopeTag.getBoolean("CustomPlacementEnabled");
            ListTag groups = scopeTag.getList("Groups", 10);
            for (int g = 0; g < groups.size(); g++) {
                CompoundTag groupTag = groups.getCompound(g);
                int groupIndex = groupTag.getInt("Group");
                if (groupTag.contains("Edge")) {
                    // An unknown Edge name makes Edge.valueOf throw IllegalArgumentException,
                    // which drops only the grid position; the free position below is still read.
                    try {
                        Edge edge = Edge.valueOf(groupTag.getString("Edge"));
                        int column = groupTag.getInt("Column");
                        int row = groupTag.getInt("Row");
                        positions.modulePositions.put(groupIndex, new ModulePosition(edge, column, row));
                    } catch (IllegalArgumentException ignored) {
                        // Geçersiz edge değeri atlanır.
                    }
                }
                if (groupTag.contains("CustomX") && groupTag.contains("CustomY")) {
                    positions.customModulePositions.put(groupIndex,
                            new PixelPosition(groupTag.getInt("CustomX"), groupTag.getInt("CustomY")));
                }
            }
            if (scopeTag.contains("CraftingPanel", 10)) {
                CompoundTag craftingPanel = scopeTag.getCompound("CraftingPanel");
                if (craftingPanel.contains("X") && craftingPanel.contains("Y")) {
                    positions.craftingPanelPosition = new PixelPosition(craftingPanel.getInt("X"), craftingPanel.getInt("Y"));
                }
            }
            readMergeGroups(scopeTag, positions);
            layout.scopes.put(scopeKey, positions);
        }
    }

    private static void loadLegacyFlatFormat(CompoundTag tag, LayoutData layout) {
        // Everything goes into the vanilla scope. This format carries no merge groups and keeps
        // colors inside each group entry, and any such color also turns customColorsEnabled on.
        ScopedPositions vanilla = layout.scopes.computeIfAbsent(VANILLA_SCOPE, key -> new ScopedPositions());
        vanilla.customPlacementEnabled = tag.getBoolean("CustomPlacementEnabled");
        ListTag groups = tag.getList("Groups", 10);
        for (int i = 0; i < groups.size(); i++) {
            CompoundTag groupTag = groups.getCompound(i);
            int groupIndex = groupTag.getInt("Group");
            if (groupTag.contains("Color")) {
                layout.moduleColors.put(groupIndex, groupTag.getInt("Color"));
                layout.customColorsEnabled = true;
            }
            // A grid position needs Edge plus either Row or the older Anchor key. Column defaults
            // to 0, and Row wins over Anchor when both exist.
            if (groupTag.contains("Edge") && (groupTag.contains("Row") || groupTag.contains("Anchor"))) {
                try {
                    Edge edge = Edge.valueOf(groupTag.getString("Edge"));
                    int column = groupTag.contains("Column") ? groupTag.getInt("Column") : 0;
                    int row = groupTag.contains("Row") ? groupTag.getInt("Row") : groupTag.getInt("Anchor");
                    vanilla.modulePositions.put(groupIndex, new ModulePosition(edge, column, row));
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (groupTag.contains("CustomX") && groupTag.contains("CustomY")) {
                vanilla.customModulePositions.put(groupIndex,
                        new PixelPosition(groupTag.getInt("CustomX"), groupTag.getInt("CustomY")));
            }
        }
        if (tag.contains("CraftingPanel", 10)) {
            CompoundTag craftingPanel = tag.getCompound("CraftingPanel");
            if (craftingPanel.contains("X") && craftingPanel.contains("Y")) {
                vanilla.craftingPanelPosition = new PixelPosition(craftingPanel.getInt("X"), craftingPanel.getInt("Y"));
            }
        }
    }

    public void writeBuf(FriendlyByteBuf buf) {
        // The field order must match readBuf exactly: the two flags, colors, non-empty scopes
        // sorted by name, the optional panel color, then valid saved slots sorted by number. Each
        // count is written before its items so the reader knows how many to read.
        buf.writeBoolean(mergeWithVanillaStyle);
        buf.writeBoolean(customColorsEnabled);
        Set<Integer> colorIndices = new TreeSet<>(moduleColors.keySet());
        buf.writeVarInt(colorIndices.size());
        for (int groupIndex : colorIndices) {
            buf.writeVarInt(groupIndex);
            buf.writeInt(moduleColors.get(groupIndex));
        }
        List<Map.Entry<String, ScopedPositions>> nonEmptyScopes = scopes.entrySet().stream()
                .filter(scopeEntry -> !scopeEntry.getValue().isEmpty())
                .sorted(Map.Entry.comparingByKey())
                .toList();
        buf.writeVarInt(nonEmptyScopes.size());
        for (Map.Entry<String, ScopedPositions> entry : nonEmptyScopes) {
            buf.writeUtf(entry.getKey());
            writeScopeBuf(buf, entry.getValue());
        }
        buf.writeBoolean(craftingPanelColor != null);
        if (craftingPanelColor != null) buf.writeInt(craftingPanelColor);
        // The count is taken after filtering so it matches the number of slots actually written.
        List<Map.Entry<Integer, Map<Integer, PixelPosition>>> validSavedLayouts = savedCustomLayouts.entrySet().stream()
                .filter(savedLayout -> isValidCustomLayoutSlot(savedLayout.getKey()))
                .toList();
        buf.writeVarInt(validSavedLayouts.size());
        validSavedLayouts.stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(savedLayout -> {
                    buf.writeVarInt(savedLayout.getKey());
                    buf.writeVarInt(savedLayout.getValue().size());
                    savedLayout.getValue().entrySet().stream()
                            .sorted(Map.Entry.comparingByKey())
                            .forEach(position -> {
                                buf.writeVarInt(position.getKey());
                                buf.writeInt(position.getValue().x());
                                buf.writeInt(position.getValue().y());
                            });
                    PixelPosition savedCraftingPanel = savedCraftingPanelPositions.get(savedLayout.getKey());
                    buf.writeBoolean(savedCraftingPanel != null);
                    if (savedCraftingPanel != null) {
                        buf.writeInt(savedCraftingPanel.x());
                        buf.writeInt(savedCraftingPanel.y());
                    }
                });
    }

    private static void writeScopeBuf(FriendlyByteBuf buf, ScopedPositions positions) {
        // Per scope the order is: the flag, then the union of module indices each followed by an
        // optional grid position and an optional free position, then the optional panel position,
        // then merge groups as counted cell triples. Edge goes through writeEnum and is read back
        // with readEnum.
        buf.writeBoolean(positions.customPlacementEnabled);
        Set<Integer> indices = new TreeSet<>();
        indices.addAll(positions.modulePositions.keySet());
        indices.addAll(positions.customModulePositions.keySet());
        buf.writeVarInt(indices.size());
        for (int groupIndex : indices) {
            buf.writeVarInt(groupIndex);
            ModulePosition position = positions.modulePositions.get(groupIndex);
            buf.writeBoolean(position != null);
            if (position != null) {
                buf.writeEnum(position.edge());
                buf.writeVarInt(position.column());
                buf.writeVarInt(position.row());
            }
            PixelPosition customPosition = positions.customModulePositions.get(groupIndex);
            buf.writeBoolean(customPosition != null);
            if (customPosition != null) {
                buf.writeInt(customPosition.x());
                buf.writeInt(customPosition.y());
            }
        }
        buf.writeBoolean(positions.craftingPanelPosition != null);
        if (positions.craftingPanelPosition != null) {
            buf.writeInt(positions.craftingPanelPosition.x());
            buf.writeInt(positions.craftingPanelPosition.y());
        }
        buf.writeVarInt(positions.mergeGroups.size());
        for (MergeGroup group : positions.mergeGroups) {
            buf.writeVarInt(group.cells().size());
            for (MergeCell cell : group.cells()) {
                buf.writeVarInt(cell.moduleIndex());
                buf.writeVarInt(cell.column());
                buf.writeVarInt(cell.row());
            }
        }
    }

    public static LayoutData readBuf(FriendlyByteBuf buf) {
        LayoutData layout = new LayoutData();
        // Colors, scopes and positions are stored as received; only saved slots and merge groups
        // are checked.
        layout.mergeWithVanillaStyle = buf.readBoolean();
        layout.customColorsEnabled = buf.readBoolean();
        int colorCount = buf.readVarInt();
        for (int i = 0; i < colorCount; i++) {
            int groupIndex = buf.readVarInt();
            layout.moduleColors.put(groupIndex, buf.readInt());
        }
        int scopeCount = buf.readVarInt();
        for (int i = 0; i < scopeCount; i++) {
            String scopeKey = buf.readUtf();
            ScopedPositions positions = readScopeBuf(buf);
            layout.scopes.put(scopeKey, positions);
        }
        if (buf.readBoolean()) layout.craftingPanelColor = buf.readInt();
        int savedLayoutCount = buf.readVarInt();
        for (int layoutIndex = 0; layoutIndex < savedLayoutCount; layoutIndex++) {
            int slot = buf.readVarInt();
            int savedPositionCount = buf.readVarInt();
            Map<Integer, PixelPosition> positions = new LinkedHashMap<>();
            for (int positionIndex = 0; positionIndex < savedPositionCount; positionIndex++) {
                positions.put(buf.readVarInt(), new PixelPosition(buf.readInt(), buf.readInt()));
            }
            PixelPosition savedCraftingPanel = null;
            if (buf.readBoolean()) savedCraftingPanel = new PixelPosition(buf.readInt(), buf.readInt());
            // The slot's data is read even for an out-of-range slot so the buffer stays aligned,
            // and it is then discarded.
            if (isValidCustomLayoutSlot(slot)) {
                layout.savedCustomLayouts.put(slot, positions);
                if (savedCraftingPanel != null) layout.savedCraftingPanelPositions.put(slot, savedCraftingPanel);
            }
        }
        return layout;
    }

    private static ScopedPositions readScopeBuf(FriendlyByteBuf buf) {
        ScopedPositions positions = new ScopedPositions();
        positions.customPlacementEnabled = buf.readBoolean();
        int count = buf.readVarInt();
        for (int i = 0; i < count; i++) {
            int groupIndex = buf.readVarInt();
            if (buf.readBoolean()) {
                Edge edge = buf.readEnum(Edge.class);
                int column = buf.readVarInt();
                int row = buf.readVarInt();
                positions.modulePositions.put(groupIndex, new ModulePosition(edge, column, row));
            }
            if (buf.readBoolean()) {
                positions.customModulePositions.put(groupIndex, new PixelPosition(buf.readInt(), buf.readInt()));
            }
        }
        if (buf.readBoolean())
            positions.craftingPanelPosition = new PixelPosition(buf.readInt(), buf.readInt());
        int mergeGroupCount = buf.readVarInt();
        Set<Integer> alreadyGrouped = new TreeSet<>();
        for (int i = 0; i < mergeGroupCount; i++) {
            int cellCount = buf.readVarInt();
            // Capacity is clamped to 0 to 6, so a huge or negative count cannot cause a large
            // allocation.
            List<MergeCell> cells = new ArrayList<>(Math.min(Math.max(0, cellCount), MAX_MERGE_GROUP_SIZE));
            // All cellCount cells are consumed to keep the buffer aligned, but only the first six
            // are kept; a negative count reads none.
            for (int c = 0; c < cellCount; c++) {
                MergeCell cell = new MergeCell(buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
                if (c < MAX_MERGE_GROUP_SIZE) cells.add(cell);
            }
            // Groups whose count is outside 2 to 6 are dropped after reading; accepted groups are
            // normalized by the MergeGroup constructor.
            if (cellCount >= MIN_MERGE_GROUP_SIZE && cellCount <= MAX_MERGE_GROUP_SIZE
                    && isValidReadGroup(cells, alreadyGrouped)) {
                positions.mergeGroups.add(new MergeGroup(cells));
            }
        }
        return positions;
    }

    private static boolean isValidReadGroup(List<MergeCell> cells, Set<Integer> alreadyGrouped) {
        // Applies the same member rules as readMergeGroups: valid shape, members in [0,
        // MAX_MODULES), no repeats, and none in an earlier accepted group of this scope.
        // alreadyGrouped grows only when the group passes.
        if (!isValidShape(cells)) return false;
        Set<Integer> members = new TreeSet<>();
        for (MergeCell cell : cells) {
            int member = cell.moduleIndex();
            if (member < 0 || member >= CapacityMath.MAX_MODULES || !members.add(member) || alreadyGrouped.contains(member)) {
                return false;
            }
        }
        alreadyGrouped.addAll(members);
        return true;
    }
}
