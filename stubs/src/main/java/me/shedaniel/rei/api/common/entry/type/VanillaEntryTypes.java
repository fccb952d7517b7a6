// Stand-in of REI's VanillaEntryTypes for the stand-in game: the item entry type.
package me.shedaniel.rei.api.common.entry.type;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class VanillaEntryTypes {
    public static final EntryType<ItemStack> ITEM = new EntryType<>(ResourceLocation.withDefaultNamespace("item"));

    private VanillaEntryTypes() {}
}
