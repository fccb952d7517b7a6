// Stand-in of EMI's EmiRecipeCategory for the stand-in game: a recipe category, by its id.
package dev.emi.emi.api.recipe;

import net.minecraft.resources.ResourceLocation;

public record EmiRecipeCategory(ResourceLocation id) {
}
