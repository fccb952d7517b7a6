// Part of the stand-in EMI: finds the @EmiEntrypoint classes as EMI on NeoForge does, calls their registration, then uses what they registered.
package standin.hosts;

import dev.emi.emi.api.EmiDragDropHandler;
import dev.emi.emi.api.EmiExclusionArea;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiCraftingRecipe;
import dev.emi.emi.api.recipe.handler.StandardRecipeHandler;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.Bounds;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.ShapedRecipe;
import standin.loader.StandinLoader;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class EmiHost implements RecipeViewer, EmiRegistry {
    private final Map<Class<?>, EmiExclusionArea> exclusionAreas = new LinkedHashMap<>();
    private final Map<Class<?>, EmiDragDropHandler> dragDropHandlers = new LinkedHashMap<>();
    private final Map<MenuType<?>, StandardRecipeHandler> recipeHandlers = new HashMap<>();

    public EmiHost() throws ReflectiveOperationException {
        for (String name : StandinLoader.classesAnnotatedWith("Ldev/emi/emi/api/EmiEntrypoint;")) {
            ((EmiPlugin) Class.forName(name).getConstructor().newInstance()).register(this);
        }
    }

    @Override public String name() { return "emi"; }

    @Override
    public <T extends Screen> void addExclusionArea(Class<T> clazz, EmiExclusionArea<T> area) {
        // A second area for the same screen class replaces the first here, whereas EMI keeps a
        // list per class and asks every area registered for it.
        exclusionAreas.put(clazz, area);
    }

    @Override
    public <T extends Screen> void addDragDropHandler(Class<T> clazz, EmiDragDropHandler<T> handler) {
        // Likewise only one drag-drop handler per screen class is kept here, whereas EMI keeps
        // each one registered.
        dragDropHandlers.put(clazz, handler);
    }

    @Override
    public <T extends AbstractContainerMenu> void addRecipeHandler(MenuType<T> type, StandardRecipeHandler<T> handler) {
        // Only one recipe handler per menu type is kept here, whereas EMI keeps every handler
        // registered for a type.
        recipeHandlers.put(type, handler);
    }

    @Override
    public List<Rect2i> exclusionAreas(AbstractContainerScreen<?> screen) {
        List<Rect2i> areas = new ArrayList<>();
        exclusionAreas.forEach((screenClass, area) -> {
            if (screenClass.isInstance(screen)) {
                area.addExclusionArea(screen, (Consumer<Bounds>) bounds -> areas.add(new Rect2i(bounds.x(), bounds.y(), bounds.width(), bounds.height())));
            }
        });
        return areas;
    }

    @Override
    public String drop(Screen screen, ItemStack stack, int x, int y) {
        for (Map.Entry<Class<?>, EmiDragDropHandler> entry : dragDropHandlers.entrySet()) {
            if (entry.getKey().isInstance(screen) && entry.getValue().dropStack(screen, EmiStack.of(stack), x, y)) {
                return "taken, " + RecipeViewer.slotAt(screen, x, y);
            }
        }
        return "not taken";
    }

    /** The handler registered for the menu's type (none: the player's inventory menu) crafts the recipe. */
    @Override
    public String transfer(AbstractContainerScreen<?> screen, String name) {
        var recipe = RecipeTransfer.recipe(name);
        List<EmiIngredient> inputs = new ArrayList<>();
        // Only shaped recipes work here: RecipeTransfer.layout and the cast below throw
        // ClassCastException for any other crafting recipe, while EMI also fills shapeless ones.
        for (Item item : RecipeTransfer.layout(recipe)) inputs.add(item == null ? null : EmiStack.of(new ItemStack(item)));
        ShapedRecipe shaped = (ShapedRecipe) recipe.value();
        AbstractContainerMenu menu = screen.getMenu();
        StandardRecipeHandler handler = menu.getType() != null || menu instanceof InventoryMenu ? recipeHandlers.get(menu.getType()) : null;
        if (handler == null) return "no recipe handler";
        return handler.craft(new EmiCraftingRecipe(shaped.width(), shaped.height(), inputs), menu);
    }
}
