// Part of the stand-in REI: finds the @REIPluginClient classes as REI does, calls their registration, then uses what they registered.
package standin.hosts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.drag.DraggableStack;
import me.shedaniel.rei.api.client.gui.drag.DraggableStackVisitor;
import me.shedaniel.rei.api.client.gui.drag.DraggedAcceptorResult;
import me.shedaniel.rei.api.client.gui.drag.DraggingContext;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.screen.ExclusionZones;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;
import me.shedaniel.rei.api.client.registry.transfer.TransferHandler;
import me.shedaniel.rei.api.client.registry.transfer.TransferHandlerRegistry;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.api.common.entry.type.VanillaEntryTypes;
import me.shedaniel.rei.plugin.common.BuiltinPlugin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import standin.loader.StandinLoader;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ReiHost implements RecipeViewer, ExclusionZones, ScreenRegistry, TransferHandlerRegistry {
    private final Map<Class<?>, Function> zones = new LinkedHashMap<>();
    private final List<DraggableStackVisitor> visitors = new ArrayList<>();
    private final List<TransferHandler> handlers = new ArrayList<>();

    public ReiHost() throws ReflectiveOperationException {
        for (String name : StandinLoader.classesAnnotatedWith("Lme/shedaniel/rei/forge/REIPluginClient;")) {
            // Of the plugin's register methods only these three run, whereas REI also calls the
            // others, such as registerCategories and registerDisplays.
            REIClientPlugin plugin = (REIClientPlugin) Class.forName(name).getConstructor().newInstance();
            plugin.registerExclusionZones(this);
            plugin.registerScreens(this);
            plugin.registerTransferHandlers(this);
        }
    }

    @Override public String name() { return "rei"; }

    @Override
    public <T> void register(Class<? extends T> screenClass, Function<T, Collection<Rectangle>> provider) {
        zones.put(screenClass, provider);
    }

    @Override
    public <T extends Screen> void registerDraggableStackVisitor(DraggableStackVisitor<T> visitor) {
        visitors.add(visitor);
    }

    @Override
    public void register(TransferHandler handler) {
        handlers.add(handler);
    }

    @Override
    public List<Rect2i> exclusionAreas(AbstractContainerScreen<?> screen) {
        List<Rect2i> areas = new ArrayList<>();
        zones.forEach((screenClass, provider) -> {
            if (!screenClass.isAssignableFrom(screen.getClass())) return;
            for (Rectangle box : (Collection<Rectangle>) provider.apply(screen)) areas.add(new Rect2i(box.x, box.y, box.width, box.height));
        });
        return areas;
    }

    /** The cursor goes to x, y; each visitor of the screen is offered the stack until one consumes it. */
    @Override
    public String drop(Screen screen, ItemStack stack, int x, int y) {
        Minecraft.getInstance().mouseHandler.onMove(x, y);
        DraggingContext<Screen> context = () -> screen;
        DraggableStack dragged = () -> EntryStack.of(VanillaEntryTypes.ITEM, stack);
        for (DraggableStackVisitor visitor : visitors) {
            if (!visitor.isHandingScreen(screen)) continue;
            long boxes = ((Stream<DraggableStackVisitor.BoundsProvider>) visitor.getDraggableAcceptingBounds(context, dragged))
                    .filter(bounds -> bounds.bounds().contains(x, y)).count();
            if (visitor.acceptDraggedStack(context, dragged) == DraggedAcceptorResult.CONSUMED) {
                return "consumed (" + boxes + " accepting bounds at the cursor), " + RecipeViewer.slotAt(screen, x, y);
            }
        }
        return "passed";
    }

    /** A crafting display of the recipe goes to the first handler applicable to it. */
    @Override
    public String transfer(AbstractContainerScreen<?> screen, String name) {
        List<EntryStack<?>> inputs = new ArrayList<>();
        // RecipeTransfer.layout throws ClassCastException for any recipe that is not shaped, while
        // REI also transfers shapeless ones.
        for (Item item : RecipeTransfer.layout(RecipeTransfer.recipe(name))) {
            inputs.add(EntryStack.of(VanillaEntryTypes.ITEM, item == null ? ItemStack.EMPTY : new ItemStack(item)));
        }
        Display display = new Display() {
            @Override public CategoryIdentifier<?> getCategoryIdentifier() { return BuiltinPlugin.CRAFTING; }
            @Override public List<EntryStack<?>> getInputEntries() { return inputs; }
        };
        TransferHandler.Context context = new TransferHandler.Context() {
            @Override public AbstractContainerMenu getMenu() { return screen.getMenu(); }
            @Override public Display getDisplay() { return display; }
            @Override public AbstractContainerScreen<?> getContainerScreen() { return screen; }
        };
        for (TransferHandler handler : handlers) {
            if (handler.checkApplicable(context).isApplicable()) return handler.handle(context);
        }
        return "no applicable transfer handler";
    }
}
