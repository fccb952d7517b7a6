// Stand-in of REI's EntryType for the stand-in game: a kind of entry, by its id.
package me.shedaniel.rei.api.common.entry.type;

import net.minecraft.resources.ResourceLocation;

public record EntryType<T>(ResourceLocation id) {
}
