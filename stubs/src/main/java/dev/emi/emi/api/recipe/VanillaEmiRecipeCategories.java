// Stand-in of EMI's VanillaEmiRecipeCategories for the stand-in game: the crafting category.
package dev.emi.emi.api.recipe;

import net.minecraft.resources.ResourceLocation;

public final class VanillaEmiRecipeCategories {
    public static final EmiRecipeCategory CRAFTING = new EmiRecipeCategory(ResourceLocation.withDefaultNamespace("crafting"));

    private VanillaEmiRecipeCategories() {}
}
