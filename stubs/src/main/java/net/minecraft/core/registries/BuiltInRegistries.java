// Stand-in of Minecraft's built-in registries for the stand-in game.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>();

    static {
        Items.bootstrap();
    }

    private BuiltInRegistries() {}

    /** The registry a registry key names. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<Registry<T>> key) {
        if ((Object) key == Registries.ITEM) return (Registry<T>) ITEM;
        if ((Object) key == Registries.CREATIVE_MODE_TAB) return (Registry<T>) CREATIVE_MODE_TAB;
        // Only the item and creative tab registries exist here; Minecraft has many more.
        throw new IllegalArgumentException("No stand-in registry " + key);
    }
}
