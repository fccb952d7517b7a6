/*
 * Invoker mixin exposing CraftingMenu's static slotChangedCraftingGrid. This lets the portable
 * crafting hook compute a result for any menu, using its own grid and result container.
 */
package com.elbeto.extraenvanter.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** CraftingMenu'nun sonuç hesaplama metoduna erişim. */
@Mixin(CraftingMenu.class)
public interface CraftingMenuInvoker {
    @Invoker("slotChangedCraftingGrid")
    static void extraenvanter$slotChangedCraftingGrid(AbstractContainerMenu menu, Level level, Player player, CraftingContainer craftContainer, ResultContainer resultContainer, RecipeHolder<CraftingRecipe> lastRecipe) {
        // Mixin replaces this body with a call to the target method, so it never runs once the
        // mixin is applied.
        throw new AssertionError();
    }
}
