// Stand-in of EMI's EmiCraftingRecipe for the stand-in game: a shaped crafting recipe of a given width and height.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiIngredient;
import java.util.List;

public class EmiCraftingRecipe implements EmiRecipe {
    private final int width;
    private final int height;
    private final List<EmiIngredient> inputs;

    public EmiCraftingRecipe(int width, int height, List<EmiIngredient> inputs) {
        this.width = width;
        this.height = height;
        this.inputs = inputs;
    }

    @Override
    public EmiRecipeCategory getCategory() {
        return VanillaEmiRecipeCategories.CRAFTING;
    }

    @Override
    public List<EmiIngredient> getInputs() {
        return inputs;
    }

    public boolean canFit(int gridWidth, int gridHeight) {
        return width <= gridWidth && height <= gridHeight;
    }
}
