// Stand-in of EMI's EmiRecipe for the stand-in game: a recipe as EMI shows it.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiIngredient;
import java.util.List;

public interface EmiRecipe {
    EmiRecipeCategory getCategory();

    /** The inputs by grid place; for crafting a 3x3 grid, row by row, null where empty. */
    List<EmiIngredient> getInputs();

    default boolean supportsRecipeTree() {
        return true;
    }
}
