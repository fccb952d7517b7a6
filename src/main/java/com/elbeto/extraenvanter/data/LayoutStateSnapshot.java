/*
 * An immutable snapshot of a layout's module positions, custom pixel positions, placement flag,
 * crafting panel position and merge groups.
 */
package com.elbeto.extraenvanter.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record LayoutStateSnapshot(
        Map<Integer, LayoutData.ModulePosition> modulePositions,
        Map<Integer, LayoutData.PixelPosition> customPositions,
        boolean customPlacementEnabled,
        LayoutData.PixelPosition craftingPanelPosition,
        List<LayoutData.MergeGroup> mergeGroups
) {
    /**
     * The maps and list are copied into unmodifiable collections. A null merge list becomes empty,
     * while null maps or null entries throw.
     */
    public LayoutStateSnapshot {
        modulePositions = Map.copyOf(new LinkedHashMap<>(modulePositions));
        customPositions = Map.copyOf(new LinkedHashMap<>(customPositions));
        mergeGroups = mergeGroups == null ? List.of() : List.copyOf(mergeGroups);
    }
}
