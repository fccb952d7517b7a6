// Stand-in of EMI's StandardRecipeHandler for the stand-in game: fills a menu's crafting slots from its input sources.
package dev.emi.emi.api.recipe.handler;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import standin.hosts.RecipeTransfer;

public interface StandardRecipeHandler<T extends AbstractContainerMenu> {
    List<Slot> getInputSources(T handler);

    /** The slot for each grid place of the recipe's inputs; null where the menu has none. */
    List<Slot> getCraftingSlots(T handler);

    boolean supportsRecipe(EmiRecipe recipe);

    /** Moves the recipe's inputs into the crafting slots; returns the grid afterwards, or why nothing moved. */
    default String craft(EmiRecipe recipe, T handler) {
        if (!supportsRecipe(recipe)) return "recipe not supported";
        List<Item> inputs = new ArrayList<>();
        for (EmiIngredient input : recipe.getInputs()) {
            inputs.add(input == null ? null : input.getEmiStacks().get(0).getItemStack().getItem());
        }
        return RecipeTransfer.fill(inputs, getCraftingSlots(handler), getInputSources(handler));
    }
}
