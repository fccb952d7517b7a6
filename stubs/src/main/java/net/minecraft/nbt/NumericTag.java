// Stand-in of Minecraft's numeric NBT tag for the stand-in game.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract int getAsInt();

    public byte getAsByte() {
        return (byte) getAsInt();
    }

    @Override
    public String toString() {
        return Integer.toString(getAsInt());
    }
}
