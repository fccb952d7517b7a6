// Stand-in of JEI's RecipeType for the stand-in game: a kind of recipe, by its id.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

public record RecipeType<T>(ResourceLocation uid) {
}
