/*
 * Records a set of slot positions as an origin plus per-slot offsets, then rebuilds absolute
 * positions at a new origin so the set keeps its shape. The origin is the minimum x and minimum y
 * taken separately. translateRelativePixels consumes the result of captureRelativePixels.
 */
package com.elbeto.extraenvanter.logic;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Pure geometry for keeping a module group rigid while it is moved as one unit.
 */
public final class MultiSelectionGeometry {

    private MultiSelectionGeometry() {
    }

    public record Point(int x, int y) {
    }

    public record RelativePixelGroup(int originX, int originY, Map<Integer, Point> offsets) {
    }

    /**
     * Returns null for a null or empty map or any null point; the origin may be a corner no slot
     * occupies, e.g. points (10,50) and (40,20) give origin (10,20).
     */
    public static RelativePixelGroup captureRelativePixels(Map<Integer, Point> absolutePositions) {
        if (absolutePositions == null || absolutePositions.isEmpty()) {
            return null;
        }
        int originX = Integer.MAX_VALUE;
        int originY = Integer.MAX_VALUE;
        for (Point point : absolutePositions.values()) {
            if (point == null) {
                return null;
            }
            originX = Math.min(originX, point.x());
            originY = Math.min(originY, point.y());
        }
        Map<Integer, Point> offsets = new LinkedHashMap<>();
        // Iterating a TreeSet orders offsets by ascending slot, and translated maps keep that
        // order.
        for (int slot : new TreeSet<>(absolutePositions.keySet())) {
            Point point = absolutePositions.get(slot);
            offsets.put(slot, new Point(point.x() - originX, point.y() - originY));
        }
        return new RelativePixelGroup(originX, originY, Collections.unmodifiableMap(offsets));
    }

    public static Map<Integer, Point> translateRelativePixels(RelativePixelGroup group,
                                                              int targetOriginX,
                                                              int targetOriginY) {
        // A null group yields an empty immutable map; otherwise the result is a new modifiable
        // map.
        if (group == null) {
            return Map.of();
        }
        Map<Integer, Point> translated = new LinkedHashMap<>();
        for (Map.Entry<Integer, Point> entry : group.offsets().entrySet()) {
            Point offset = entry.getValue();
            translated.put(entry.getKey(), new Point(targetOriginX + offset.x(), targetOriginY + offset.y()));
        }
        return translated;
    }
}
