// Stand-in of JEI's IGuiContainerHandler for the stand-in game: the areas of a container screen JEI's overlay keeps off.
package mezz.jei.api.gui.handlers;

import java.util.List;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;

public interface IGuiContainerHandler<T extends AbstractContainerScreen<?>> {
    List<Rect2i> getGuiExtraAreas(T containerScreen);
}
