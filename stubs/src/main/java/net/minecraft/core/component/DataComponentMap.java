// Stand-in of Minecraft's DataComponentMap for the stand-in game: the components a stack holds, by type.
package net.minecraft.core.component;

import java.util.Set;

public interface DataComponentMap {
    Set<DataComponentType<?>> keySet();

    <T> T get(DataComponentType<? extends T> type);
}
