// Stand-in of Minecraft's list NBT tag for the stand-in game.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    @Override public byte getId() { return TAG_LIST; }

    public int getElementType() {
        return type;
    }

    @Override public int size() { return list.size(); }
    @Override public Tag get(int index) { return list.get(index); }

    @Override
    public Tag set(int index, Tag tag) {
        // Accepts a tag of any type; Minecraft's set throws when it differs from the element type.
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        if (type == TAG_END) type = tag.getId();
        else if (type != tag.getId()) throw new UnsupportedOperationException("Mixed list element types");
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        // Keeps the element type when the list empties; Minecraft resets it, so a later add may
        // start another type.
        return list.remove(index);
    }

    /** The compound at index, or a new empty one when out of range or of another type. */
    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag) return tag;
        return new CompoundTag();
    }

    public int getInt(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof NumericTag tag) return tag.getAsInt();
        return 0;
    }

    public String getString(int index) {
        if (index >= 0 && index < list.size()) return list.get(index).getAsString();
        return "";
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.add(tag.copy());
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag tag : list) tag.write(out);
    }

    static ListTag readPayload(DataInput in) throws IOException {
        byte elementType = in.readByte();
        int size = in.readInt();
        ListTag tag = new ListTag();
        for (int i = 0; i < size; i++) tag.add(Tag.read(elementType, in));
        return tag;
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag t && t.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() { return list.toString(); }
}
