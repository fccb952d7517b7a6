/*
 * Reads and writes lists of merge groups as VarInts. The wire layout is a group count, then for
 * each group its cell count followed by the moduleIndex, column and row of each cell. Reading
 * enforces bounds and throws IllegalArgumentException on a bad count; writing checks nothing.
 */
package com.elbeto.extraenvanter.net;

import com.elbeto.extraenvanter.data.LayoutData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

final class MergeGroupCodec {

    /**
     * Read rejects more than three groups. For example, a count of 4 throws before any group is
     * read.
     */
    private static final int MAX_GROUP_COUNT = 3;

    private MergeGroupCodec() {
    }

    static void write(final FriendlyByteBuf buf, final List<LayoutData.MergeGroup> groups) {
        buf.writeVarInt(groups.size());
        for (final LayoutData.MergeGroup group : groups) {
            // The reader expects exactly this many cell triples to follow before the next group
            // begins.
            buf.writeVarInt(group.size());
            for (final LayoutData.MergeCell cell : group.cells()) {
                buf.writeVarInt(cell.moduleIndex());
                buf.writeVarInt(cell.column());
                buf.writeVarInt(cell.row());
            }
        }
    }

    static List<LayoutData.MergeGroup> read(final FriendlyByteBuf buf) {
        final int groupCount = buf.readVarInt();
        // Negative counts can arrive because readVarInt decodes any int.
        if (groupCount < 0 || groupCount > MAX_GROUP_COUNT) {
            throw new IllegalArgumentException("Invalid merge group count: " + groupCount);
        }
        final List<LayoutData.MergeGroup> groups = new ArrayList<>(groupCount);
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            final int cellCount = buf.readVarInt();
            // The bounds come from LayoutData and are checked before the list below is allocated
            // with cellCount as its capacity.
            if (cellCount < LayoutData.MIN_MERGE_GROUP_SIZE || cellCount > LayoutData.MAX_MERGE_GROUP_SIZE) {
                throw new IllegalArgumentException("Invalid merge group size: " + cellCount);
            }
            final List<LayoutData.MergeCell> cells = new ArrayList<>(cellCount);
            for (int cellIndex = 0; cellIndex < cellCount; cellIndex++) {
                // Java evaluates constructor arguments left to right, so the three reads match the
                // moduleIndex, column, row order used by write.
                cells.add(new LayoutData.MergeCell(buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
            }
            groups.add(new LayoutData.MergeGroup(cells));
        }
        return groups;
    }
}
