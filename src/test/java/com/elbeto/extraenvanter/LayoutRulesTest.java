/*
 * Exercises the layout model directly, without the game harness the other tests use.
 * LayoutValidator checks and applies grid moves, pixel placement and whole snapshots against a
 * LayoutData. LayoutPreset rewrites a layout in one call, while MergeGeometry and PanelTiles turn
 * merge groups and rectangles into pixel sizes, outlines and snaps. LayoutData and
 * PersonalSettingsData are saved and read back. Each test builds its own objects, so no state
 * passes between tests. A lone panel is 60 px wide, and each further merged column or row adds 54
 * px; most overlap cases below are built from these two figures.
 */
package com.elbeto.extraenvanter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.data.LayoutData.Edge;
import com.elbeto.extraenvanter.data.LayoutData.MergeCell;
import com.elbeto.extraenvanter.data.LayoutData.MergeGroup;
import com.elbeto.extraenvanter.data.LayoutData.ModulePosition;
import com.elbeto.extraenvanter.data.LayoutData.PixelPosition;
import com.elbeto.extraenvanter.data.LayoutStateSnapshot;
import com.elbeto.extraenvanter.data.PersonalSettingsData;
import com.elbeto.extraenvanter.logic.LayoutPreset;
import com.elbeto.extraenvanter.logic.LayoutValidator;
import com.elbeto.extraenvanter.logic.MergeGeometry;
import com.elbeto.extraenvanter.logic.MultiSelectionGeometry;
import com.elbeto.extraenvanter.logic.MultiSelectionGeometry.Point;
import com.elbeto.extraenvanter.logic.PanelTiles;
import com.elbeto.extraenvanter.logic.PanelTiles.Rect;
import com.elbeto.extraenvanter.logic.PanelTiles.Side;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** The layout rules the client jobs rest on: placement, presets, merging, geometry and saved layouts. */
class LayoutRulesTest {
    /**
     * Argument order is module, then column, then row, the same triple order the stored "Cells"
     * arrays use further down.
     */
    private static MergeCell cell(int module, int column, int row) {
        return new MergeCell(module, column, row);
    }

    private static PixelPosition at(int x, int y) {
        return new PixelPosition(x, y);
    }

    @Test
    void gridPositionsResolveDuplicatesAndSwapWithTheOccupant() {
        LayoutData layout = new LayoutData();
        // With nothing stored, module 4 of 6 resolves to right edge, column 0, row 1, one row
        // below module 3's default RIGHT 0 0 used at the end of this test.
        assertEquals(new ModulePosition(Edge.RIGHT, 0, 1), LayoutValidator.resolvePosition(layout, 4, 6));
        // Asking for nine modules still yields six entries, so the count is held to six.
        assertEquals(6, LayoutValidator.resolvePositions(layout, 9).size());
        layout.setPosition(0, new ModulePosition(Edge.RIGHT, 1, 2));
        layout.setPosition(3, new ModulePosition(Edge.RIGHT, 1, 2));
        layout.setPosition(2, new ModulePosition(Edge.LEFT, 5, 1));
        Map<Integer, ModulePosition> resolved = LayoutValidator.resolvePositions(layout, 6);
        assertEquals(new ModulePosition(Edge.RIGHT, 1, 2), resolved.get(0));
        // The later duplicate scans on from its cell; a bad column falls back but the row is kept.
        assertEquals(new ModulePosition(Edge.RIGHT, 1, 0), resolved.get(3));
        assertEquals(new ModulePosition(Edge.LEFT, 0, 2), resolved.get(2));

        // Module 1 moves onto RIGHT 1 0, where module 3 had resolved, and module 3 takes module
        // 1's old default cell LEFT 0 1.
        assertTrue(LayoutValidator.moveOrSwap(layout, 1, 6, Edge.RIGHT, 1, 0));
        assertEquals(new ModulePosition(Edge.RIGHT, 1, 0), layout.positionFor(1).orElseThrow());
        assertEquals(new ModulePosition(Edge.LEFT, 0, 1), layout.positionFor(3).orElseThrow());
        // Refused moves: column 2 on the left edge, and module 3 when only modules 0 to 2 exist.
        // The next assert shows that a refusal leaves module 1 where it was.
        assertFalse(LayoutValidator.moveOrSwap(layout, 1, 6, Edge.LEFT, 2, 0));
        assertFalse(LayoutValidator.moveOrSwap(layout, 3, 3, Edge.LEFT, 1, 1));
        assertEquals(new ModulePosition(Edge.RIGHT, 1, 0), layout.positionFor(1).orElseThrow());

        // Module 0 sits on the default cell of module 3, which has no stored cell; module 4 moves there.
        LayoutData unstored = new LayoutData();
        unstored.setPosition(0, new ModulePosition(Edge.RIGHT, 0, 0));
        assertTrue(LayoutValidator.moveOrSwap(unstored, 4, 6, Edge.RIGHT, 0, 0));
        assertEquals(new ModulePosition(Edge.RIGHT, 0, 0), LayoutValidator.resolvePosition(unstored, 4, 6));
        assertEquals(new ModulePosition(Edge.RIGHT, 0, 2), LayoutValidator.resolvePosition(unstored, 0, 6));
    }

    @Test
    void customPlacementRejectsOverlapsUsingMergedFootprints() {
        LayoutData layout = new LayoutData();
        // Pixel placement is refused outright until custom placement is switched on.
        assertFalse(LayoutValidator.setCustomPosition(layout, 0, 3, 0, 0));
        layout.setCustomPlacementEnabled(true);
        assertTrue(LayoutValidator.setCustomPosition(layout, 0, 3, 0, 0));
        // Module 0 at x 0 covers x 0 to 59, so module 1 fits flush at 60, and module 2 at x 119
        // overlaps module 1.
        assertTrue(LayoutValidator.setCustomPosition(layout, 1, 3, 60, 0));
        assertFalse(LayoutValidator.setCustomPosition(layout, 2, 3, 119, 0));
        assertFalse(LayoutValidator.setCustomPosition(layout, 2, 3, 4097, 0));

        // The crafting panel is checked against module footprints too: at (30,30) it overlaps
        // module 0, and at (0,60) it sits just below it.
        assertFalse(LayoutValidator.setCraftingPanelPosition(layout, 3, 30, 30));
        assertTrue(LayoutValidator.setCraftingPanelPosition(layout, 3, 0, 60));
        // A refused move keeps the previous pixel position rather than clearing it.
        assertFalse(LayoutValidator.setCustomPosition(layout, 0, 3, 0, 100));
        assertEquals(at(0, 0), layout.customPositionFor(0).orElseThrow());
        assertFalse(LayoutValidator.isValidCustomPlacement(layout, 2, 3, 100, 100));

        // Merged, module 0 spans 114 px and module 1 no longer has a panel of its own.
        assertTrue(layout.mergeModules(List.of(cell(0, 0, 0), cell(1, 1, 0))));
        // The group footprint is 60 + 54 = 114 px wide, so x 113 still overlaps it and x 114 is
        // flush. Module 1's old pixel at x 60 no longer blocks anything.
        assertFalse(LayoutValidator.setCustomPosition(layout, 2, 3, 113, 0));
        assertTrue(LayoutValidator.setCustomPosition(layout, 2, 3, 114, 0));

        layout.setCustomPlacementEnabled(false);
        // With custom placement off, the crafting panel is accepted at (0,0), even though module
        // 0's stored pixel is there too.
        assertTrue(LayoutValidator.setCraftingPanelPosition(layout, 3, 0, 0));

        LayoutData fresh = new LayoutData();
        // Replacing custom positions needs an entry for every module below the count. With one of
        // two entries it fails and does not switch custom placement on; with both it succeeds and
        // switches it on.
        assertFalse(LayoutValidator.replaceCustomPositions(fresh, 2, Map.of(0, at(0, 0))));
        assertFalse(fresh.isCustomPlacementEnabled());
        assertTrue(LayoutValidator.replaceCustomPositions(fresh, 2, Map.of(0, at(0, 0), 1, at(0, 60))));
        assertTrue(fresh.isCustomPlacementEnabled());
    }

    @Test
    void layoutStateAppliesWholeOrNotAtAll() {
        LayoutData layout = new LayoutData();
        layout.setCraftingPanelPosition(at(300, 300));
        ModulePosition leftTop = new ModulePosition(Edge.LEFT, 0, 0);
        Map<Integer, ModulePosition> swapped = Map.of(0, new ModulePosition(Edge.RIGHT, 0, 0), 1, leftTop);
        List<MergeGroup> column = List.of(new MergeGroup(List.of(cell(0, 0, 0), cell(1, 0, 1))));
        Map<Integer, PixelPosition> stacked = Map.of(0, at(0, 0), 1, at(0, 60));

        // Giving modules 0 and 1 the same grid cell makes the whole snapshot fail.
        assertFalse(LayoutValidator.applyLayoutState(layout, 2,
                new LayoutStateSnapshot(Map.of(0, leftTop, 1, leftTop), Map.of(), false, null, List.of())));
        // A group naming module 2 is refused when the count is 2.
        assertFalse(LayoutValidator.applyLayoutState(layout, 2, new LayoutStateSnapshot(swapped, Map.of(), false, null,
                List.of(new MergeGroup(List.of(cell(0, 0, 0), cell(2, 1, 0)))))));
        // Custom placement switched on with a pixel for module 0 only is incomplete.
        assertFalse(LayoutValidator.applyLayoutState(layout, 2,
                new LayoutStateSnapshot(swapped, Map.of(0, at(0, 0)), true, null, List.of())));
        // Overlapping pixels (0,0) and (30,30) are refused even though the snapshot's custom flag
        // is off.
        assertFalse(LayoutValidator.applyLayoutState(layout, 2,
                new LayoutStateSnapshot(swapped, Map.of(0, at(0, 0), 1, at(30, 30)), false, null, List.of())));
        // A crafting panel at (10,10) overlaps module 0 at (0,0).
        assertFalse(LayoutValidator.applyLayoutState(layout, 2,
                new LayoutStateSnapshot(swapped, stacked, true, at(10, 10), List.of())));
        // None of the failed attempts changed anything: the grid position is still unset and the
        // earlier crafting position survives.
        assertTrue(layout.positionFor(0).isEmpty());
        assertEquals(at(300, 300), layout.craftingPanelPosition().orElseThrow());

        // Footprints come from the snapshot's groups: member 1 may sit under its leader.
        assertTrue(LayoutValidator.applyLayoutState(layout, 2,
                new LayoutStateSnapshot(swapped, Map.of(0, at(0, 0), 1, at(0, 0)), true, null, column)));
        assertEquals(new ModulePosition(Edge.RIGHT, 0, 0), layout.positionFor(0).orElseThrow());
        assertEquals(column, layout.mergeGroups());
        assertTrue(layout.isCustomPlacementEnabled());
        // A null crafting position in the snapshot clears the stored (300,300) instead of leaving
        // it.
        assertTrue(layout.craftingPanelPosition().isEmpty());
    }

    @Test
    void presetsPlaceModulesAndLeaveCustomPlacement() {
        LayoutData layout = new LayoutData();
        layout.setCustomPlacementEnabled(true);
        layout.setCraftingPanelPosition(at(5, 5));
        // ALL_LEFT fills columns of three: module i goes to column i / 3, row i % 3. Module 2
        // therefore lands in column 0, row 2, and module 4 in column 1, row 1.
        assertTrue(LayoutPreset.ALL_LEFT.apply(layout, 5));
        assertEquals(new ModulePosition(Edge.LEFT, 0, 2), layout.positionFor(2).orElseThrow());
        assertEquals(new ModulePosition(Edge.LEFT, 1, 1), layout.positionFor(4).orElseThrow());
        // Applying a grid preset switches custom placement off and drops the crafting panel
        // position.
        assertFalse(layout.isCustomPlacementEnabled());
        assertTrue(layout.craftingPanelPosition().isEmpty());
        assertTrue(LayoutPreset.ALL_RIGHT.apply(layout, 9));
        // With nine modules, module 5 sits at column 5 / 3 = 1, row 5 % 3 = 2, on the right edge.
        assertEquals(new ModulePosition(Edge.RIGHT, 1, 2), layout.positionFor(5).orElseThrow());
        assertTrue(LayoutPreset.BALANCED.apply(layout, 6));
        // BALANCED with six modules puts module 4 on RIGHT 0 1, the same cell the empty layout
        // resolved to in the first test.
        assertEquals(new ModulePosition(Edge.RIGHT, 0, 1), layout.positionFor(4).orElseThrow());

        layout.setCustomPosition(0, at(1, 1));
        // CUSTOM switches custom placement on. RESET then removes grid positions, custom pixels
        // and the flag together.
        assertTrue(LayoutPreset.CUSTOM.apply(layout, 6));
        assertTrue(layout.isCustomPlacementEnabled());
        assertTrue(LayoutPreset.RESET.apply(layout, 6));
        assertTrue(layout.positionFor(4).isEmpty());
        assertTrue(layout.customPositionFor(0).isEmpty());
        assertFalse(layout.isCustomPlacementEnabled());
    }

    @Test
    void mergeGroupsNeedConnectedFreeModules() {
        // Cells must touch side by side, so a diagonal pair fails. Column 6 is refused, and two
        // modules cannot share one cell.
        assertFalse(LayoutData.isValidShape(List.of(cell(0, 0, 0), cell(1, 1, 1))));
        assertFalse(LayoutData.isValidShape(List.of(cell(0, 6, 0), cell(1, 5, 0))));
        assertFalse(LayoutData.isValidShape(List.of(cell(0, 0, 0), cell(1, 0, 0))));
        // Members keep the cells' order and are not sorted. The counts come from the spanned
        // range: columns 2 to 3 and rows 1 to 2 give two each.
        MergeGroup shifted = new MergeGroup(List.of(cell(3, 2, 1), cell(1, 3, 1), cell(5, 2, 2)));
        assertEquals(List.of(3, 1, 5), shifted.members());
        assertEquals(2, shifted.columnCount());
        assertEquals(2, shifted.rowCount());

        LayoutData layout = new LayoutData();
        // Merging needs at least two distinct modules, and module 6 is refused.
        assertFalse(layout.canMerge(List.of(0)));
        assertFalse(layout.canMerge(List.of(1, 1)));
        assertFalse(layout.canMerge(List.of(0, 6)));
        assertTrue(layout.mergeModules(List.of(cell(0, 0, 0), cell(1, 1, 0))));
        // Module 1 already belongs to the group {0, 1}, so a second group using it fails. A module
        // that is not merged, such as 2, still counts as its own leader.
        assertFalse(layout.mergeModules(List.of(cell(1, 0, 0), cell(2, 1, 0))));
        assertFalse(layout.isMergeLeader(1));
        assertTrue(layout.isMergeLeader(2));

        // A failed remerge puts the split groups back; a good one frees the rest of the old group.
        assertFalse(layout.remergeModules(List.of(cell(1, 0, 0), cell(2, 1, 1)), 6));
        assertEquals(List.of(0, 1), layout.mergeGroupOf(0).orElseThrow().members());
        // Module 4 is outside a count of 4, so this remerge fails.
        assertFalse(layout.remergeModules(List.of(cell(3, 0, 0), cell(4, 1, 0)), 4));
        // Taking module 1 out of {0, 1} leaves module 0 alone, and a single module is not kept as
        // a group. The new group's leader is the module of its first cell, 1.
        assertTrue(layout.remergeModules(List.of(cell(1, 0, 0), cell(2, 1, 0)), 6));
        assertFalse(layout.isMerged(0));
        assertEquals(1, layout.mergeGroupOf(2).orElseThrow().leader());

        List<MergeGroup> before = layout.mergeGroups();
        // Both groups claim module 3, so the replacement is refused as a whole and the earlier
        // groups stay.
        assertFalse(layout.replaceMergeGroups(List.of(new MergeGroup(List.of(cell(0, 0, 0), cell(3, 1, 0))),
                new MergeGroup(List.of(cell(3, 0, 0), cell(4, 1, 0))))));
        assertEquals(before, layout.mergeGroups());
    }

    @Test
    void mergeGeometrySizesPanelsAndDerivesGroupsFromPixels() {
        LayoutData layout = new LayoutData();
        // Leader 2 is at column 0, row 0; module 4 at column 1, row 0; module 5 at column 1, row
        // 1. This L shape spans two columns and two rows.
        assertTrue(layout.mergeModules(List.of(cell(2, 0, 0), cell(4, 1, 0), cell(5, 1, 1))));
        // The leader's footprint covers the whole span, 60 + 54 = 114 px both ways. Member 5
        // reports a lone 60 and has no panel of its own.
        assertEquals(114, MergeGeometry.footprintWidth(layout, 2));
        assertEquals(114, MergeGeometry.footprintHeight(layout, 2));
        assertEquals(60, MergeGeometry.footprintWidth(layout, 5));
        assertFalse(MergeGeometry.hasOwnPanel(layout, 5));
        // Member 5 is one column and one row away from the leader, so its slots start 54 px right
        // and 54 px down.
        assertEquals(54, MergeGeometry.memberSlotOffsetX(layout, 5));
        assertEquals(54, MergeGeometry.memberSlotOffsetY(layout, 5));
        // Modules 5 and 4 both map to their leader 2, and the repeat collapses. First-seen order
        // is kept, giving 2, 6, 0.
        assertEquals(List.of(2, 6, 0), List.copyOf(MergeGeometry.toPanelOwners(layout, List.of(5, 6, 4, 0))));
        // The input order comes first, then the rest of module 4's group in group order, so 2 and
        // 5 follow 6 and 4.
        assertEquals(List.of(6, 4, 2, 5), List.copyOf(MergeGeometry.withGroupMembers(layout, List.of(6, 4))));

        // Columns cluster around each cluster's smallest x, so 0/20 and 45/70 make two columns.
        Map<Integer, PixelPosition> square = Map.of(0, at(0, 0), 1, at(20, 60), 2, at(45, 0), 3, at(70, 60));
        // Cells come out row by row: y 0 gives modules 0 and 2, and y 60 gives modules 1 and 3.
        assertEquals(List.of(cell(0, 0, 0), cell(2, 1, 0), cell(1, 0, 1), cell(3, 1, 1)),
                MergeGeometry.deriveGroup(List.of(0, 1, 2, 3), square).orElseThrow().cells());
        // These fail for three reasons. (65,65) touches (0,0) only diagonally. (10,10) falls in
        // the same column and row as (0,0), so two modules would share a cell. Module 4 has no
        // pixel in the map.
        assertTrue(MergeGeometry.deriveGroup(List.of(0, 1), Map.of(0, at(0, 0), 1, at(65, 65))).isEmpty());
        assertTrue(MergeGeometry.deriveGroup(List.of(0, 1), Map.of(0, at(0, 0), 1, at(10, 10))).isEmpty());
        assertTrue(MergeGeometry.deriveGroup(List.of(0, 4), square).isEmpty());
    }

    @Test
    void panelTilesOutlineOnlyExposedEdgesAndSnap() {
        // Rect takes x, y, width and height. Here a 60-wide tile sits under the left half of a
        // 120-wide one.
        Rect wide = new Rect(0, 0, 120, 60);
        Rect below = new Rect(0, 60, 60, 60);
        List<Rect> tiles = List.of(wide, below);
        // The tile below covers the wide tile's bottom from 0 to 60, leaving only 60 to 120
        // exposed. The lower tile's top is covered completely.
        List<int[]> exposed = PanelTiles.exposedSegments(wide, Side.BOTTOM, tiles);
        assertEquals(1, exposed.size());
        assertArrayEquals(new int[]{60, 120}, exposed.get(0));
        assertTrue(PanelTiles.exposedSegments(below, Side.TOP, tiles).isEmpty());
        // With thickness 2, the exposed bottom run becomes the strip (58,58,62,2) inside the wide
        // tile. It reaches 2 px further left, so it meets the lower tile's right strip
        // (58,60,2,60) at the corner.
        List<Rect> strips = PanelTiles.outlineStrips(tiles, 2);
        assertEquals(7, strips.size());
        assertTrue(strips.contains(new Rect(58, 58, 62, 2)));
        assertTrue(strips.contains(new Rect(58, 60, 2, 60)));

        Rect self = new Rect(0, 0, 60, 60);
        // Along the right side the neighbours cover y 0 to 20, 20 to 30 and 40 to 100. The part
        // beyond self's height of 60 is ignored, leaving one gap from 30 to 40.
        List<Rect> neighbours = List.of(new Rect(60, 0, 60, 20), new Rect(60, 20, 60, 10), new Rect(60, 40, 60, 60));
        List<int[]> gap = PanelTiles.exposedSegments(self, Side.RIGHT, neighbours);
        assertEquals(1, gap.size());
        assertArrayEquals(new int[]{30, 40}, gap.get(0));

        List<Rect> target = List.of(new Rect(160, 0, 60, 60));
        // The 60-px panel at x 95 ends at 155, within 8 px of the target's left edge at 160. So x
        // becomes 160 - 60 = 100, and y 3 snaps to the target's top at 0.
        assertArrayEquals(new int[]{100, 0}, PanelTiles.snap(95, 3, 60, 60, target, 8));
        // At (5,65) next to self, x snaps to self's left edge 0, and y snaps to self's bottom edge
        // 60.
        assertArrayEquals(new int[]{0, 60}, PanelTiles.snap(5, 65, 60, 60, List.of(self), 8));
    }

    @Test
    void multiSelectionKeepsOffsetsFromTheSmallestCorner() {
        MultiSelectionGeometry.RelativePixelGroup group = MultiSelectionGeometry.captureRelativePixels(
                Map.of(4, new Point(30, 20), 1, new Point(10, 40)));
        // The origin takes the smallest x (10, from module 1) and the smallest y (20, from module
        // 4) separately, so it need not be any one point.
        assertEquals(10, group.originX());
        assertEquals(20, group.originY());
        // Translating keeps each offset from the origin: module 1's (0,20) becomes (100,120), and
        // module 4's (20,0) becomes (120,100).
        assertEquals(Map.of(1, new Point(100, 120), 4, new Point(120, 100)),
                MultiSelectionGeometry.translateRelativePixels(group, 100, 100));
        Map<Integer, Point> withNull = new HashMap<>();
        withNull.put(0, null);
        // A null point makes the whole capture null rather than skipping that entry.
        assertNull(MultiSelectionGeometry.captureRelativePixels(withNull));
    }

    @Test
    void layoutDataSavesEveryScopeAndReadsItBack() {
        LayoutData layout = new LayoutData();
        layout.setColor(2, 0xFF112233);
        layout.setPosition(0, new ModulePosition(Edge.RIGHT, 1, 2));
        assertTrue(layout.mergeModules(List.of(cell(0, 0, 0), cell(1, 0, 1))));
        layout.setCustomPosition(0, at(-40, 7));
        layout.setCustomPosition(1, at(-40, 7));
        layout.setCraftingPanelPosition(at(200, 10));
        // The current custom layout is stored under the pair (1, 2). The lookups below need both
        // numbers to match.
        layout.saveCurrentCustomLayout(1, 2);
        // Each scope keeps its own data: the chest scope gets custom placement and a grid position
        // but none of the first scope's groups.
        layout.setActiveScope("chest");
        layout.setCustomPlacementEnabled(true);
        layout.setPosition(0, new ModulePosition(Edge.LEFT, 1, 0));
        layout.setActiveScope("unused");
        layout.clearPositions();

        CompoundTag saved = layout.save();
        // 10 is the NBT compound tag type. Only two scopes are written, because the cleared
        // "unused" scope is not among them.
        assertEquals(2, saved.getList("Scopes", 10).size());
        LayoutData loaded = LayoutData.load(saved);
        // Saving the loaded copy gives the same tag, and the buffer form reads back to the same
        // tag, so the NBT and network paths agree.
        assertEquals(saved, loaded.save());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        layout.writeBuf(buf);
        assertEquals(saved, LayoutData.readBuf(buf).save());
        // Although "unused" was active at save time, the loaded copy answers from the scope that
        // was active before "chest".
        assertEquals(at(200, 10), loaded.craftingPanelPosition().orElseThrow());
        assertEquals(List.of(0, 1), loaded.mergeGroupOf(1).orElseThrow().members());
        assertTrue(loaded.hasSavedCustomLayout(1, 2));
        assertFalse(loaded.hasSavedCustomLayout(1, 3));
        assertEquals(Optional.of(at(200, 10)), loaded.savedCraftingPanelPosition(1));
        loaded.setActiveScope("chest");
        assertTrue(loaded.isCustomPlacementEnabled());
        assertEquals(new ModulePosition(Edge.LEFT, 1, 0), loaded.positionFor(0).orElseThrow());
        assertTrue(loaded.mergeGroups().isEmpty());

        // Stored groups: a later one sharing a module and a diagonal one are dropped; a rejected
        // group does not block its modules from a later one.
        ListTag groups = new ListTag();
        // Each array holds module, column, row triples; for example, 0,0,0,1,1,0 puts module 0 at
        // (0,0) and module 1 at (1,0).
        for (int[] cells : List.of(new int[]{0, 0, 0, 1, 1, 0}, new int[]{1, 0, 0, 2, 0, 1},
                new int[]{3, 0, 0, 4, 1, 1}, new int[]{2, 0, 0, 3, 1, 0})) {
            CompoundTag groupTag = new CompoundTag();
            groupTag.putIntArray("Cells", cells);
            groups.add(groupTag);
        }
        CompoundTag scope = new CompoundTag();
        scope.putString("Scope", LayoutData.VANILLA_SCOPE);
        scope.put("MergeGroups", groups);
        ListTag scopes = new ListTag();
        scopes.add(scope);
        CompoundTag stored = new CompoundTag();
        stored.put("Scopes", scopes);
        assertEquals(List.of(List.of(0, 1), List.of(2, 3)),
                LayoutData.load(stored).mergeGroups().stream().map(MergeGroup::members).toList());

        // Older tags with no Scopes hold a Groups list. Anchor 1 becomes row 1 in column 0 on the
        // named edge, and Color carries over unchanged.
        CompoundTag legacyGroup = new CompoundTag();
        legacyGroup.putInt("Group", 2);
        legacyGroup.putString("Edge", "RIGHT");
        legacyGroup.putInt("Anchor", 1);
        legacyGroup.putInt("Color", 5);
        ListTag legacyGroups = new ListTag();
        legacyGroups.add(legacyGroup);
        CompoundTag legacy = new CompoundTag();
        legacy.put("Groups", legacyGroups);
        LayoutData fromLegacy = LayoutData.load(legacy);
        assertEquals(new ModulePosition(Edge.RIGHT, 0, 1), fromLegacy.positionFor(2).orElseThrow());
        assertEquals(5, fromLegacy.colorFor(2));
    }

    @Test
    void personalSettingsClampColorsAndKeepOnlyCompleteLayouts() {
        PersonalSettingsData settings = new PersonalSettingsData();
        // A width set under a null key is not read back under a blank key; 25 comes back instead.
        settings.setDrawerWidthPercent(null, 40);
        assertEquals(25, settings.drawerWidthPercent(" "));
        // A color with no alpha byte comes back with full alpha.
        settings.setMenuColor("a", 0x123456);
        assertEquals(0xFF123456, settings.menuColor("a"));
        settings.setTheme("a", PersonalSettingsData.Theme.DARK);
        // Setting this exact color turns the DARK theme into GRAY and reports DEFAULT_MENU_COLOR.
        settings.setMenuColor("a", 0xFF8B8B8B);
        assertEquals(PersonalSettingsData.DEFAULT_MENU_COLOR, settings.menuColor("a"));
        assertEquals(PersonalSettingsData.Theme.GRAY, settings.theme("a"));

        Map<Integer, PixelPosition> two = Map.of(0, at(0, 0), 1, at(60, 0));
        List<MergeGroup> pair = List.of(new MergeGroup(List.of(cell(0, 0, 0), cell(1, 1, 0))));
        // A first number of 3 is refused. So is a count of 3 when only two positions are given.
        assertFalse(settings.saveLayout("a", 3, 2, two, null, pair));
        assertFalse(settings.saveLayout("a", 0, 3, two, null, pair));
        assertTrue(settings.saveLayout("a", 0, 2, two, at(5, 5), pair));
        // Lookups need the name and both numbers to match.
        assertFalse(settings.hasLayout("a", 0, 3));
        assertFalse(settings.hasLayout("b", 0, 2));
        PersonalSettingsData.SavedLayout loaded = settings.loadLayout("a", 0, 2).orElseThrow();
        assertEquals(two, loaded.modulePositions());
        assertEquals(at(5, 5), loaded.craftingPanelPosition());
        assertEquals(pair, loaded.mergeGroups());
        // A null crafting position still saves, but a group naming module 5 when there are only
        // two modules is not kept.
        assertTrue(settings.saveLayout("a", 1, 2, two, null, List.of(new MergeGroup(List.of(cell(0, 0, 0), cell(5, 1, 0))))));
        assertTrue(settings.loadLayout("a", 1, 2).orElseThrow().mergeGroups().isEmpty());
    }
}
