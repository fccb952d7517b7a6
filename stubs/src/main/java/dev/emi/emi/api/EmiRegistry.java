// Stand-in of EMI's EmiRegistry for the stand-in game: where plugins hand EMI their exclusion areas, drop handlers and recipe handlers.
package dev.emi.emi.api;

import dev.emi.emi.api.recipe.handler.StandardRecipeHandler;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public interface EmiRegistry {
    <T extends Screen> void addExclusionArea(Class<T> clazz, EmiExclusionArea<T> area);

    <T extends Screen> void addDragDropHandler(Class<T> clazz, EmiDragDropHandler<T> handler);

    /** A null menu type stands for the player's own inventory menu. */
    <T extends AbstractContainerMenu> void addRecipeHandler(MenuType<T> type, StandardRecipeHandler<T> handler);
}
