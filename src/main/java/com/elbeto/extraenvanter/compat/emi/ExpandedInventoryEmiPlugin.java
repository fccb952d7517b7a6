/*
 * Connects the inventory screens to EMI in three ways: each visible module area becomes an
 * exclusion rectangle for EMI's overlay, an EMI stack can be dropped onto an active crafting-grid
 * slot of the player inventory screen, and EMI's recipe filler is told which slots are sources and
 * which form the grid. The drop and the recipe handler use the same sources, player Inventory
 * slots with container index 0 to 35. A drop is carried out only through ordinary pickup clicks
 * sent by the client game mode.
 */
package com.elbeto.extraenvanter.compat.emi;

import com.elbeto.extraenvanter.client.ModuleLayoutManager;
import com.elbeto.extraenvanter.mixin.AbstractContainerScreenAccessor;

import dev.emi.emi.api.EmiDragDropHandler;
import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiCraftingRecipe;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.recipe.handler.StandardRecipeHandler;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.Bounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * EMI compatibility: recipe tree, click-to-craft and ghost drop-in for the
 * in-inventory crafting grid.
 */
@EmiEntrypoint
public final class ExpandedInventoryEmiPlugin implements EmiPlugin {

    @Override
    public void register(EmiRegistry registry) {
        // Exclude the visible module areas from EMI's overlay.
        registry.addExclusionArea(AbstractContainerScreen.class, (screen, consumer) -> {
            // Module bounds are offset by leftPos and topPos to give screen coordinates; e.g. a
            // module at (-40, 10) with leftPos 100 and topPos 50 is excluded at (60, 60).
            AbstractContainerScreenAccessor accessor = (AbstractContainerScreenAccessor) screen;
            int left = accessor.extraenvanter$getLeftPos();
            int top = accessor.extraenvanter$getTopPos();
            for (ModuleLayoutManager.ModuleBounds bounds : ModuleLayoutManager.visibleExtraAreas(screen)) {
                consumer.accept(new Bounds(
                        left + bounds.x(),
                        top + bounds.y(),
                        bounds.width(),
                        bounds.height()));
            }
        });

        // Ghost-item target: drop an item onto an active crafting slot to move a matching stack there.
        registry.addDragDropHandler(InventoryScreen.class, new EmiDragDropHandler.SlotBased(
                (screen, slot) -> ((Slot) slot).container instanceof CraftingContainer && ((Slot) slot).isActive(),
                (screen, slot, ingredient) -> acceptGhostItem((InventoryScreen) screen, (Slot) slot, ingredient)));

        registry.addRecipeHandler(null, new InventoryCraftingRecipeHandler());
    }

    /**
     * Only the first listed stack of the ingredient is used, and only its item is matched. Nothing
     * happens without a player or game mode, or while the cursor holds something, since the clicks
     * below would then place or swap that stack.
     */
    private static void acceptGhostItem(InventoryScreen screen, Slot targetSlot, EmiIngredient ingredient) {
        List<EmiStack> stacks = ingredient.getEmiStacks();
        if (stacks.isEmpty()) {
            return;
        }
        ItemStack ingredientStack = stacks.get(0).getItemStack();
        if (ingredientStack.isEmpty()) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.gameMode == null) {
            return;
        }
        InventoryMenu menu = screen.getMenu();
        if (!menu.getCarried().isEmpty()) {
            return;
        }

        // Pick up the first matching stack from the main inventory, drop it on the
        // crafting slot, then click the source again to return anything still carried.
        int sourceIndex = -1;
        // Takes the first slot in menu order that is a hotbar or main-storage slot (container
        // index 0 to 35) holding the same item; armor and offhand are left out.
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot candidate = menu.slots.get(i);
            if (candidate.container instanceof Inventory
                    && candidate.getContainerSlot() >= 0
                    && candidate.getContainerSlot() < 36
                    && !candidate.getItem().isEmpty()
                    && candidate.getItem().getItem() == ingredientStack.getItem()) {
                sourceIndex = i;
                break;
            }
        }
        if (sourceIndex < 0) {
            return;
        }
        // Clicks address slots by menu index, not container index.
        int targetIndex = menu.slots.indexOf(targetSlot);
        if (targetIndex < 0) {
            return;
        }

        int containerId = menu.containerId;
        // Take the source stack, left-click the target, then click the source to put back whatever
        // is still carried. Example: 64 planks onto a slot holding 10 planks places 54, and the
        // third click returns the remaining 10; a different item in the target is swapped onto the
        // cursor and dropped into the emptied source.
        client.gameMode.handleInventoryMouseClick(containerId, sourceIndex, 0, ClickType.PICKUP, client.player);
        client.gameMode.handleInventoryMouseClick(containerId, targetIndex, 0, ClickType.PICKUP, client.player);
        client.gameMode.handleInventoryMouseClick(containerId, sourceIndex, 0, ClickType.PICKUP, client.player);
    }

    private static final class InventoryCraftingRecipeHandler implements StandardRecipeHandler<InventoryMenu> {
        @Override
        public boolean supportsRecipe(EmiRecipe recipe) {
            // Typed crafting recipes must also fit 3x3; other crafting-category recipes skip the
            // size check.
            if (recipe.getCategory() == VanillaEmiRecipeCategories.CRAFTING && recipe.supportsRecipeTree()) {
                if (recipe instanceof EmiCraftingRecipe crafting) {
                    return crafting.canFit(3, 3);
                }
                return true;
            }
            return false;
        }

        @Override
        public List<Slot> getInputSources(InventoryMenu handler) {
            List<Slot> list = new ArrayList<>();
            for (Slot slot : handler.slots) {
                if (slot.container instanceof Inventory && slot.getContainerSlot() >= 0 && slot.getContainerSlot() < 36) {
                    list.add(slot);
                }
            }
            return list;
        }

        @Override
        public List<Slot> getCraftingSlots(InventoryMenu handler) {
            // Indexing by container slot keeps list position equal to grid position whatever the
            // menu order; positions without an active slot stay null.
            Slot[] grid = new Slot[9];
            for (Slot slot : handler.slots) {
                if (slot.container instanceof CraftingContainer && slot.isActive()) {
                    grid[slot.getContainerSlot()] = slot;
                }
            }
            List<Slot> list = new ArrayList<>();
            for (Slot slot : grid) {
                list.add(slot);
            }
            return list;
        }
    }
}
