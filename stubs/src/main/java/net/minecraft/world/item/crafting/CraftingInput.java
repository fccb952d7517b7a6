// Stand-in of Minecraft's CraftingInput for the stand-in game: a grid trimmed to its used part.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public record CraftingInput(int width, int height, List<ItemStack> items) {
    /** The grid cut down to the rows and columns that hold items. */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        int minX = width, minY = height, maxX = -1, maxY = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            minX = Math.min(minX, i % width);
            maxX = Math.max(maxX, i % width);
            minY = Math.min(minY, i / width);
            maxY = Math.max(maxY, i / width);
        }
        if (maxX < 0) return new CraftingInput(0, 0, List.of());
        int w = maxX - minX + 1, h = maxY - minY + 1;
        ItemStack[] trimmed = new ItemStack[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) trimmed[x + y * w] = items.get(minX + x + (minY + y) * width);
        }
        return new CraftingInput(w, h, List.of(trimmed));
    }
}
