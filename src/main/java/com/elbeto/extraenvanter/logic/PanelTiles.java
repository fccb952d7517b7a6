package com.elbeto.extraenvanter.logic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Geometry helpers for axis-aligned panel tiles: finding the edge parts not shared
 * with a neighbouring tile, outlining a set of tiles, and snapping a rectangle
 * against tile edges.
 */
public final class PanelTiles {

    private PanelTiles() {
    }

    public record Rect(int x, int y, int width, int height) {
        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }
    }

    /** Side of a tile, named by the position of the neighbour on that side. */
    public enum Side {
        LEFT, RIGHT, TOP, BOTTOM
    }

    /** Default snapping distance in pixels. */
    public static final int SNAP_TOLERANCE = 8;

    /**
     * The sub-segments of self's edge on the given side that are NOT covered by
     * another tile. For LEFT and RIGHT a segment is given as {start, end} along
     * the y axis; for TOP and BOTTOM, along the x axis.
     */
    public static List<int[]> exposedSegments(Rect self, Side side, Collection<Rect> tiles) {
        boolean vertical = side == Side.LEFT || side == Side.RIGHT;
        int spanStart = vertical ? self.y() : self.x();
        int spanEnd = vertical ? self.bottom() : self.right();
        return subtract(spanStart, spanEnd, coveredSegments(self, side, tiles));
    }

    /**
     * The sub-segments of self's edge on the given side that are covered by another
     * tile, sorted and merged. The complement of exposedSegments along the same edge.
     */
    public static List<int[]> coveredSegments(Rect self, Side side, Collection<Rect> tiles) {
        List<int[]> intervals = new ArrayList<>();
        if (tiles == null) {
            return intervals;
        }
        // This is the first pixel line past the edge. Right and bottom are exclusive, so RIGHT and
        // BOTTOM need no offset, while LEFT and TOP step back one.
        int outside = switch (side) {
            case LEFT -> self.x() - 1;
            case RIGHT -> self.right();
            case TOP -> self.y() - 1;
            case BOTTOM -> self.bottom();
        };
        boolean vertical = side == Side.LEFT || side == Side.RIGHT;
        int spanStart = vertical ? self.y() : self.x();
        int spanEnd = vertical ? self.bottom() : self.right();
        for (Rect tile : tiles) {
            // This uses value equality, so an identical duplicate of self is also skipped and
            // never covers it.
            if (tile.equals(self)) {
                continue;
            }
            // Only a tile containing the pixel line just outside this edge can cover it.
            boolean coversStrip = vertical
                    ? tile.x() <= outside && outside < tile.right()
                    : tile.y() <= outside && outside < tile.bottom();
            if (!coversStrip) {
                continue;
            }
            // Clipped to self's edge, so the intervals can be passed straight to subtract.
            int low = Math.max(spanStart, vertical ? tile.y() : tile.x());
            int high = Math.min(spanEnd, vertical ? tile.bottom() : tile.right());
            if (high > low) {
                intervals.add(new int[]{low, high});
            }
        }
        return mergeIntervals(intervals);
    }

    /**
     * Thin strips outlining the union of the tiles: every exposed edge segment becomes
     * a strip of the given thickness lying just inside its tile. Segment ends that stop
     * short of the tile's corner are extended by the thickness so the strips meet at
     * inner corners; edges shared between tiles are never drawn.
     */
    public static List<Rect> outlineStrips(List<Rect> tiles, int thickness) {
        List<Rect> strips = new ArrayList<>();
        for (Rect tile : tiles) {
            for (Side side : Side.values()) {
                boolean vertical = side == Side.LEFT || side == Side.RIGHT;
                int spanStart = vertical ? tile.y() : tile.x();
                int spanEnd = vertical ? tile.bottom() : tile.right();
                for (int[] segment : exposedSegments(tile, side, tiles)) {
                    // Only ends that stop inside the span are stretched. With thickness 2 and span
                    // [0,60), exposed [20,60) becomes [18,60).
                    int from = segment[0] > spanStart ? Math.max(spanStart, segment[0] - thickness) : segment[0];
                    int to = segment[1] < spanEnd ? Math.min(spanEnd, segment[1] + thickness) : segment[1];
                    strips.add(switch (side) {
                        case LEFT -> new Rect(tile.x(), from, thickness, to - from);
                        case RIGHT -> new Rect(tile.right() - thickness, from, thickness, to - from);
                        case TOP -> new Rect(from, tile.y(), to - from, thickness);
                        case BOTTOM -> new Rect(from, tile.bottom() - thickness, to - from, thickness);
                    });
                }
            }
        }
        return strips;
    }

    private static List<int[]> mergeIntervals(List<int[]> intervals) {
        // Fewer than two intervals come back as the same list, not sorted or copied.
        if (intervals.size() < 2) {
            return intervals;
        }
        intervals.sort(Comparator.comparingInt(interval -> interval[0]));
        List<int[]> merged = new ArrayList<>(intervals.size());
        int[] current = {intervals.get(0)[0], intervals.get(0)[1]};
        for (int i = 1; i < intervals.size(); i++) {
            int[] next = intervals.get(i);
            // Touching intervals merge too, so [0,5) and [5,9) become [0,9).
            if (next[0] <= current[1]) {
                current[1] = Math.max(current[1], next[1]);
            } else {
                merged.add(current);
                current = new int[]{next[0], next[1]};
            }
        }
        merged.add(current);
        return merged;
    }

    /** [start,end) minus a sorted, overlap-free list of covered [low,high) intervals. */
    private static List<int[]> subtract(int start, int end, List<int[]> holes) {
        List<int[]> result = new ArrayList<>();
        int cursor = start;
        for (int[] hole : holes) {
            // Example: [0,60) minus [10,20) and [40,70) leaves [0,10) and [20,40).
            if (hole[0] > cursor) {
                result.add(new int[]{cursor, Math.min(hole[0], end)});
            }
            cursor = Math.max(cursor, hole[1]);
            if (cursor >= end) {
                break;
            }
        }
        if (cursor < end) {
            result.add(new int[]{cursor, end});
        }
        return result;
    }

    /**
     * Moves the rectangle {x,y,width,height} flush against the nearest edge of a target
     * beside it, within the tolerance. On an axis where nothing was snapped, its edges are
     * aligned with target edges instead. Returns {x, y}.
     */
    public static int[] snap(int x, int y, int width, int height, Collection<Rect> targets, int tolerance) {
        int snappedX = x;
        int snappedY = y;
        // Starting one past the tolerance means only distances within it count. The strict
        // comparison keeps the earlier target on a tie.
        int bestDx = tolerance + 1;
        int bestDy = tolerance + 1;

        for (Rect target : targets) {
            // The overlap must have positive length. Sharing only an edge line or a corner does
            // not count as beside.
            boolean besideVertically = y + height > target.y() && y < target.bottom();
            boolean besideHorizontally = x + width > target.x() && x < target.right();

            if (besideVertically) {
                // Width 60 at x 95 next to a target at x 160: the right edge 155 is 5 px away,
                // within 8, so x becomes 100.
                int toLeftOf = Math.abs((x + width) - target.x());
                if (toLeftOf <= tolerance && toLeftOf < bestDx) {
                    bestDx = toLeftOf;
                    snappedX = target.x() - width;
                }
                int toRightOf = Math.abs(x - target.right());
                if (toRightOf <= tolerance && toRightOf < bestDx) {
                    bestDx = toRightOf;
                    snappedX = target.right();
                }
            }
            if (besideHorizontally) {
                int above = Math.abs((y + height) - target.y());
                if (above <= tolerance && above < bestDy) {
                    bestDy = above;
                    snappedY = target.y() - height;
                }
                int below = Math.abs(y - target.bottom());
                if (below <= tolerance && below < bestDy) {
                    bestDy = below;
                    snappedY = target.bottom();
                }
            }
        }

        // Each axis is handled on its own, so X can snap flush while Y only aligns.
        if (bestDx > tolerance) {
            snappedX = alignToEdges(snappedX, width, targets, tolerance, true);
        }
        if (bestDy > tolerance) {
            snappedY = alignToEdges(snappedY, height, targets, tolerance, false);
        }
        return new int[]{snappedX, snappedY};
    }

    /** Aligns the start or end of a span with a target's start or end within the tolerance. */
    private static int alignToEdges(int value, int size, Collection<Rect> targets, int tolerance, boolean horizontal) {
        int best = value;
        int bestDistance = tolerance + 1;
        for (Rect target : targets) {
            int targetStart = horizontal ? target.x() : target.y();
            int targetEnd = horizontal ? target.right() : target.bottom();

            // Within each target the start is tried before the end, and across targets the strict
            // comparison keeps the earlier match on equal distance.
            int toStart = Math.abs(value - targetStart);
            if (toStart <= tolerance && toStart < bestDistance) {
                bestDistance = toStart;
                best = targetStart;
            }
            int toEnd = Math.abs((value + size) - targetEnd);
            if (toEnd <= tolerance && toEnd < bestDistance) {
                bestDistance = toEnd;
                best = targetEnd - size;
            }
        }
        return best;
    }
}
