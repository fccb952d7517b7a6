package com.elbeto.extraenvanter.logic;

import com.elbeto.extraenvanter.data.LayoutData;
import com.elbeto.extraenvanter.data.LayoutData.Edge;
import com.elbeto.extraenvanter.data.LayoutData.ModulePosition;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Modul yerlesimi icin hazir ayarlar.
 * <ul>
 *   <li>BALANCED - varsayilan konumlar.</li>
 *   <li>ALL_LEFT - tum moduller sol kenarda.</li>
 *   <li>ALL_RIGHT - tum moduller sag kenarda.</li>
 *   <li>CUSTOM - ozel yerlesim modunu acip kapatir.</li>
 *   <li>RESET - kayitli konumlari temizler.</li>
 * </ul>
 */
public enum LayoutPreset {
    BALANCED,
    ALL_LEFT,
    ALL_RIGHT,
    CUSTOM,
    RESET;

    /**
     * Bu on ayari {@code layout}a uygular; konumlar gecersizse hicbir sey
     * degistirmeden {@code false} dondurur.
     */
    public boolean apply(LayoutData layout, int effectiveModuleCount) {
        // Clamped to 0..6; a negative count gives 0.
        int count = Math.max(0, Math.min(effectiveModuleCount, CapacityMath.MAX_MODULES));
        if (this == CUSTOM) {
            // CUSTOM only toggles the mode and ignores the module count.
            layout.setCustomPlacementEnabled(!layout.isCustomPlacementEnabled());
            return true;
        }
        if (this == RESET) {
            // RESET clears saved and custom positions and the crafting panel position, and turns
            // custom mode off.
            layout.clearPositions();
            layout.clearCustomPositions();
            layout.resetCraftingPanelPosition();
            layout.setCustomPlacementEnabled(false);
            return true;
        }
        Map<Integer, ModulePosition> positions = positionsFor(count);
        // A count of 0 gives an empty map, which passes this check.
        if (positions.size() != count || positions.values().stream().distinct().count() != count) {
            // Her modul icin ayri bir konum olmali.
            return false;
        }
        // Every position is validated before anything is written, so a failure leaves the layout
        // unchanged.
        if (!arePlacementsValid(layout, positions)) {
            return false;
        }

        layout.replacePositions(positions);
        // A preset always resets the crafting panel and turns custom placement off.
        layout.resetCraftingPanelPosition();
        layout.setCustomPlacementEnabled(false);
        return true;
    }

    public Map<Integer, ModulePosition> positionsFor(int effectiveModuleCount) {
        int count = Math.max(0, Math.min(effectiveModuleCount, CapacityMath.MAX_MODULES));
        Map<Integer, ModulePosition> positions = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            positions.put(i, positionFor(i));
        }
        return positions;
    }

    private ModulePosition positionFor(int moduleIndex) {
        // Row is the index mod 3; module 4 on ALL_LEFT sits at column 1, row 1.
        int row = moduleIndex % LayoutValidator.ROW_COUNT;
        return switch (this) {
            // In apply, CUSTOM and RESET return before this is reached; only direct positionsFor
            // calls use these defaults.
            case BALANCED, CUSTOM, RESET -> LayoutValidator.defaultPosition(moduleIndex);
            // Ilk uc modul ilk sutunda, kalanlar ikinci sutunda.
            case ALL_LEFT -> new ModulePosition(Edge.LEFT, moduleIndex < LayoutValidator.ROW_COUNT ? 0 : 1, row);
            case ALL_RIGHT -> new ModulePosition(Edge.RIGHT, moduleIndex < LayoutValidator.ROW_COUNT ? 0 : 1, row);
        };
    }

    private static boolean arePlacementsValid(LayoutData layout, Map<Integer, ModulePosition> positions) {
        for (Map.Entry<Integer, ModulePosition> entry : positions.entrySet()) {
            ModulePosition pos = entry.getValue();
            // Each module is checked against the full count of the preset, not only the modules
            // checked so far.
            if (!LayoutValidator.isValidPlacement(layout, entry.getKey(), positions.size(), pos.edge(), pos.column(), pos.row())) {
                return false;
            }
        }
        return true;
    }
}
