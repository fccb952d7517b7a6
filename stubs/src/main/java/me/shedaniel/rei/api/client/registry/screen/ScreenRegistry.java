// Stand-in of REI's ScreenRegistry for the stand-in game: where plugins hand REI the visitors of dragged stacks.
package me.shedaniel.rei.api.client.registry.screen;

import me.shedaniel.rei.api.client.gui.drag.DraggableStackVisitor;
import net.minecraft.client.gui.screens.Screen;

public interface ScreenRegistry {
    <T extends Screen> void registerDraggableStackVisitor(DraggableStackVisitor<T> visitor);
}
