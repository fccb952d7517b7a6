// Stand-in of EMI's EmiExclusionArea for the stand-in game: the boxes of a screen EMI's overlay keeps off.
package dev.emi.emi.api;

import dev.emi.emi.api.widget.Bounds;
import java.util.function.Consumer;
import net.minecraft.client.gui.screens.Screen;

public interface EmiExclusionArea<T extends Screen> {
    void addExclusionArea(T screen, Consumer<Bounds> consumer);
}
