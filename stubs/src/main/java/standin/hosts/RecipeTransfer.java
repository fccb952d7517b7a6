// Part of the stand-in recipe viewers (JEI, REI, EMI): the recipes they list and the move their transfer packet makes on the server.
package standin.hosts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import standin.game.Game;

public final class RecipeTransfer {
    private RecipeTransfer() {}

    /** A crafting recipe of the game by its name, e.g. "chest". */
    public static RecipeHolder<CraftingRecipe> recipe(String name) {
        return RecipeManager.craftingRecipes().stream().filter(holder -> holder.id().getPath().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown recipe: " + name));
    }

    /** The recipe's items as the viewers lay crafting out: a 3x3 grid, row by row, null where empty. */
    public static List<Item> layout(RecipeHolder<CraftingRecipe> recipe) {
        ShapedRecipe shaped = (ShapedRecipe) recipe.value();
        List<Item> cells = new ArrayList<>(Collections.nCopies(9, null));
        for (int i = 0; i < shaped.pattern().size(); i++) {
            cells.set(i % shaped.width() + i / shaped.width() * 3, shaped.pattern().get(i));
        }
        return cells;
    }

    /**
     * Input i goes into grid slot i, one item taken from the source slots. Nothing moves when there
     * are more inputs (empty ones too) than grid slots, an input's grid slot is null, or the
     * sources lack an item. Otherwise the server's menu (slots by index) gives what the grid held
     * back to the inventory and moves the items, and a tick syncs.
     */
    public static String fill(List<Item> inputs, List<Slot> grid, List<Slot> sources) {
        Map<Item, Integer> needed = new HashMap<>();
        for (int i = 0; i < inputs.size(); i++) {
            if (inputs.size() > grid.size() || inputs.get(i) != null && grid.get(i) == null) {
                return "recipe larger than the grid (" + grid.stream().filter(Objects::nonNull).count() + " slots)";
            }
            if (inputs.get(i) != null) needed.merge(inputs.get(i), 1, Integer::sum);
        }
        for (Map.Entry<Item, Integer> entry : needed.entrySet()) {
            int have = sources.stream().filter(slot -> slot.getItem().getItem() == entry.getKey()).mapToInt(slot -> slot.getItem().getCount()).sum();
            if (have < entry.getValue()) return "missing " + entry.getKey();
        }
        ServerPlayer player = Game.current().serverPlayer();
        AbstractContainerMenu menu = player.containerMenu;
        for (Slot slot : grid) {
            if (slot == null || !menu.getSlot(slot.index).hasItem()) continue;
            ItemStack held = menu.getSlot(slot.index).getItem();
            menu.getSlot(slot.index).set(ItemStack.EMPTY);
            if (!player.getInventory().add(held) || !held.isEmpty()) player.drop(held, false);
        }
        for (int i = 0; i < inputs.size(); i++) {
            Item item = inputs.get(i);
            if (item == null) continue;
            Slot source = sources.stream().filter(slot -> menu.getSlot(slot.index).getItem().getItem() == item).findFirst().orElseThrow();
            menu.getSlot(grid.get(i).index).set(menu.getSlot(source.index).remove(1));
        }
        Game.current().tick();
        StringJoiner out = new StringJoiner(", ", "grid [", "]");
        for (Slot slot : grid) out.add(slot == null ? "none" : slot.getItem().isEmpty() ? "-" : slot.getItem().getItem().toString());
        return out.toString();
    }
}
