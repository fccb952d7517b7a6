// Stand-in of Minecraft's crafting table menu for the stand-in game: 0 result, 1-9 grid, 10-45 inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

/**
 * Without the game's canTakeItemForPickAll override, a double click can gather from the result
 * slot here.
 */
public class CraftingMenu extends AbstractContainerMenu {
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer resultSlots = new ResultContainer();
    private final Player player;

    public CraftingMenu(int containerId, Inventory inventory) {
        super(MenuType.CRAFTING, containerId);
        this.player = inventory.player;
        addSlot(new ResultSlot(player, craftSlots, resultSlots, 0, 124, 35));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) addSlot(new Slot(craftSlots, col + row * 3, 30 + col * 18, 17 + row * 18));
        }
        PlayerSlots.add(this, inventory, 84);
    }

    /** On the server, puts the result of the grid's recipe (or nothing) into the result container. */
    protected static void slotChangedCraftingGrid(AbstractContainerMenu menu, Level level, Player player,
                                                  CraftingContainer craftSlots, ResultContainer resultSlots,
                                                  RecipeHolder<CraftingRecipe> recipeHint) {
        // The recipe hint is ignored and no slot packet is sent, unlike the game.
        if (level.isClientSide) return;
        CraftingInput input = craftSlots.asCraftInput();
        ItemStack result = RecipeManager.getCraftingRecipeFor(input, level)
                .map(holder -> holder.value().assemble(input)).orElse(ItemStack.EMPTY);
        resultSlots.setItem(0, result);
    }

    @Override
    public void slotsChanged(Container container) {
        slotChangedCraftingGrid(this, player.level(), player, craftSlots, resultSlots, null);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (!player.level().isClientSide) clearContainer(player, craftSlots);
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true; the game checks the player is near the crafting table.
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return PlayerSlots.quickMove(this, player, index, 10, index == 0);
    }
}
