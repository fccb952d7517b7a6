// Stand-in of Minecraft's recipe manager for the stand-in game: a few plain crafting recipes as its data.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Keeps a fixed list of shaped crafting recipes built when the class loads, and returns the first
 * one that matches a trimmed grid; unlike the game's manager, it is static and reads no data.
 */
public final class RecipeManager {
    private static final List<RecipeHolder<CraftingRecipe>> CRAFTING = new ArrayList<>();

    static {
        Item p = Items.OAK_PLANKS, s = Items.STICK, d = Items.DIAMOND, c = Items.COBBLESTONE;
        add("oak_planks", 1, 1, new ItemStack(Items.OAK_PLANKS, 4), Items.OAK_LOG);
        add("stick", 1, 2, new ItemStack(Items.STICK, 4), p, p);
        add("crafting_table", 2, 2, new ItemStack(Items.CRAFTING_TABLE), p, p, p, p);
        add("chest", 3, 3, new ItemStack(Items.CHEST), p, p, p, p, null, p, p, p, p);
        add("furnace", 3, 3, new ItemStack(Items.FURNACE), c, c, c, c, null, c, c, c, c);
        add("diamond_pickaxe", 3, 3, new ItemStack(Items.DIAMOND_PICKAXE), d, d, d, null, s, null, null, s, null);
    }

    private RecipeManager() {}

    private static void add(String name, int width, int height, ItemStack result, Item... pattern) {
        CRAFTING.add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(name),
                new ShapedRecipe(width, height, Arrays.asList(pattern), result)));
    }

    public static List<RecipeHolder<CraftingRecipe>> craftingRecipes() {
        return CRAFTING;
    }

    public static Optional<RecipeHolder<CraftingRecipe>> getCraftingRecipeFor(CraftingInput input, Level level) {
        return CRAFTING.stream().filter(holder -> holder.value().matches(input, level)).findFirst();
    }
}
