// Part of the stand-in JEI: finds the @JeiPlugin classes as JEI does, calls their registration, then uses what they registered.
package standin.hosts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import standin.loader.StandinLoader;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class JeiHost implements RecipeViewer, IGuiHandlerRegistration, IRecipeTransferRegistration {
    private final Map<Class<?>, IGuiContainerHandler> containerHandlers = new LinkedHashMap<>();
    private final Map<Class<?>, IGhostIngredientHandler> ghostHandlers = new LinkedHashMap<>();
    private final List<IRecipeTransferInfo> transferInfos = new ArrayList<>();

    public JeiHost() throws ReflectiveOperationException {
        for (String name : StandinLoader.classesAnnotatedWith("Lmezz/jei/api/JeiPlugin;")) {
            // Of the plugin's register methods only these two run, whereas JEI also calls the
            // others, such as registerCategories and registerRecipes.
            IModPlugin plugin = (IModPlugin) Class.forName(name).getConstructor().newInstance();
            plugin.registerGuiHandlers(this);
            plugin.registerRecipeTransferHandlers(this);
        }
    }

    @Override public String name() { return "jei"; }

    @Override
    public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass, IGuiContainerHandler<T> handler) {
        containerHandlers.put(guiClass, handler);
    }

    @Override
    public <T extends Screen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler) {
        ghostHandlers.put(guiClass, handler);
    }

    @Override
    public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferInfo<C, R> info) {
        transferInfos.add(info);
    }

    @Override
    public List<Rect2i> exclusionAreas(AbstractContainerScreen<?> screen) {
        List<Rect2i> areas = new ArrayList<>();
        containerHandlers.forEach((screenClass, handler) -> {
            if (screenClass.isInstance(screen)) areas.addAll(handler.getGuiExtraAreas(screen));
        });
        return areas;
    }

    /** The first ghost target whose area holds the point takes the stack. */
    @Override
    public String drop(Screen screen, ItemStack stack, int x, int y) {
        ITypedIngredient<ItemStack> ingredient = new ITypedIngredient<>() {
            @Override public Optional<ItemStack> getItemStack() { return Optional.of(stack); }
        };
        for (Map.Entry<Class<?>, IGhostIngredientHandler> entry : ghostHandlers.entrySet()) {
            if (!entry.getKey().isInstance(screen)) continue;
            List<IGhostIngredientHandler.Target<ItemStack>> targets = entry.getValue().getTargetsTyped(screen, ingredient, true);
            for (IGhostIngredientHandler.Target<ItemStack> target : targets) {
                if (!target.getArea().contains(x, y)) continue;
                target.accept(stack);
                entry.getValue().onComplete();
                return "target " + target.getArea() + ", " + RecipeViewer.slotAt(screen, x, y);
            }
            entry.getValue().onComplete();
        }
        return "no target";
    }

    /** The transfer info for the menu's class and the crafting type, if it can handle the recipe. */
    @Override
    public String transfer(AbstractContainerScreen<?> screen, String name) {
        AbstractContainerMenu menu = screen.getMenu();
        RecipeHolder<CraftingRecipe> recipe = RecipeTransfer.recipe(name);
        for (IRecipeTransferInfo info : transferInfos) {
            // Only infos for the crafting recipe type are used here, whereas JEI transfers for
            // whatever recipe type an info names.
            if (!info.getContainerClass().isInstance(menu) || !info.getRecipeType().equals(RecipeTypes.CRAFTING)) continue;
            if (!info.canHandle(menu, recipe)) return "cannot handle";
            // RecipeTransfer.layout throws ClassCastException for any recipe that is not shaped,
            // while JEI also transfers shapeless ones.
            return RecipeTransfer.fill(RecipeTransfer.layout(recipe), info.getRecipeSlots(menu, recipe), info.getInventorySlots(menu, recipe));
        }
        return "no transfer handler";
    }
}
