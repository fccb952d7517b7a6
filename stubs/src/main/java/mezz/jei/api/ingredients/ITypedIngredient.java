// Stand-in of JEI's ITypedIngredient for the stand-in game: an ingredient of JEI's list, an item stack when it is one.
package mezz.jei.api.ingredients;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public interface ITypedIngredient<T> {
    Optional<ItemStack> getItemStack();
}
