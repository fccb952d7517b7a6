// Stand-in of Minecraft's shaped recipe for the stand-in game: a pattern of items, matched anywhere in the grid.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public record ShapedRecipe(int width, int height, List<Item> pattern, ItemStack result) implements CraftingRecipe {
    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) return false;
        for (int i = 0; i < pattern.size(); i++) {
            ItemStack stack = input.items().get(i);
            Item wanted = pattern.get(i);
            if (wanted == null ? !stack.isEmpty() : stack.getItem() != wanted) return false;
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }
}
