// Stand-in of REI's CategoryIdentifier for the stand-in game: a display category, by its id.
package me.shedaniel.rei.api.common.category;

import net.minecraft.resources.ResourceLocation;

public record CategoryIdentifier<D>(ResourceLocation id) {
}
