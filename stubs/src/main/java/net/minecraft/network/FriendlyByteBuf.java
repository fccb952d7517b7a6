// Stand-in of Minecraft's FriendlyByteBuf for the stand-in game: the packet codecs over a netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf unwrap() {
        return source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new DecoderException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        int ordinal = readVarInt();
        T[] values = type.getEnumConstants();
        // Throws DecoderException on a bad ordinal; Minecraft indexes the constants directly and
        // fails with an index error.
        if (ordinal < 0 || ordinal >= values.length) throw new DecoderException("Bad enum ordinal " + ordinal);
        return values[ordinal];
    }

    public FriendlyByteBuf writeUtf(String value) {
        // Writes any length; Minecraft throws EncoderException for strings over its maximum
        // length.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        int length = readVarInt();
        // Checks only against the readable bytes; Minecraft also enforces a maximum string length.
        if (length < 0 || length > source.readableBytes()) throw new DecoderException("Bad string length " + length);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** A compound, or the end tag for null. */
    public FriendlyByteBuf writeNbt(Tag tag) {
        try (ByteBufOutputStream out = new ByteBufOutputStream(source)) {
            if (tag == null) {
                out.writeByte(Tag.TAG_END);
            } else {
                out.writeByte(tag.getId());
                tag.write(out);
            }
        } catch (IOException e) {
            throw new EncoderException(e);
        }
        return this;
    }

    public CompoundTag readNbt() {
        // Reads with no size quota, unlike Minecraft, which caps network NBT size.
        try (ByteBufInputStream in = new ByteBufInputStream(source)) {
            byte type = in.readByte();
            if (type == Tag.TAG_END) return null;
            if (type != Tag.TAG_COMPOUND) throw new DecoderException("Not a compound tag: " + type);
            return (CompoundTag) Tag.read(type, in);
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }
}
