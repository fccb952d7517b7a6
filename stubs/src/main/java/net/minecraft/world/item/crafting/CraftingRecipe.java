// Stand-in of Minecraft's CraftingRecipe for the stand-in game.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
}
