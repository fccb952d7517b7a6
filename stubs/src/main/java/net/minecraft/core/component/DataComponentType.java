// Stand-in of Minecraft's data component type for the stand-in game, with its NBT form.
package net.minecraft.core.component;

import java.util.function.Function;
import net.minecraft.nbt.Tag;

public final class DataComponentType<T> {
    private final String id;
    private final Function<T, Tag> encoder;
    private final Function<Tag, T> decoder;

    public DataComponentType(String id, Function<T, Tag> encoder, Function<Tag, T> decoder) {
        this.id = id;
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public String id() { return id; }
    public Tag encode(T value) { return encoder.apply(value); }
    public T decode(Tag tag) { return decoder.apply(tag); }

    @Override public String toString() { return id; }
}
