// Part of the stand-in recipe viewers (JEI, REI, EMI): what the console and the tests ask of each one loaded.
package standin.hosts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public interface RecipeViewer {
    /** The viewers the loader started, JEI, REI, EMI, those the mods setting names. */
    List<RecipeViewer> LOADED = new ArrayList<>();

    String name();

    /** The screen areas the viewer's overlay keeps off, in screen coordinates. */
    List<Rect2i> exclusionAreas(AbstractContainerScreen<?> screen);

    /** Drops the stack from the viewer's list at x, y of the screen; says what took it, if anything. */
    String drop(Screen screen, ItemStack stack, int x, int y);

    /** The active menu slot under x, y of a container screen, with what it holds: where a drop landed. */
    static String slotAt(Screen screen, int x, int y) {
        if (screen instanceof AbstractContainerScreen<?> container) {
            for (Slot slot : container.getMenu().slots) {
                int left = container.getGuiLeft() + slot.x, top = container.getGuiTop() + slot.y;
                if (slot.isActive() && x >= left && y >= top && x < left + 16 && y < top + 16) return "slot " + slot.index + " holds " + slot.getItem();
            }
        }
        return "no slot";
    }

    /** Transfers the recipe into the open menu; the grid afterwards, or why nothing moved. */
    String transfer(AbstractContainerScreen<?> screen, String recipe);
}
