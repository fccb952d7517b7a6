// Stand-in of REI's BuiltinPlugin for the stand-in game: the crafting category.
package me.shedaniel.rei.plugin.common;

import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;
import net.minecraft.resources.ResourceLocation;

public final class BuiltinPlugin {
    public static final CategoryIdentifier<Display> CRAFTING = new CategoryIdentifier<>(ResourceLocation.withDefaultNamespace("plugins/crafting"));

    private BuiltinPlugin() {}
}
