// Stand-in of REI's DraggingContext for the stand-in game: the screen a stack is dragged over.
package me.shedaniel.rei.api.client.gui.drag;

import net.minecraft.client.gui.screens.Screen;

public interface DraggingContext<S extends Screen> {
    S getScreen();
}
