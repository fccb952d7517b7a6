// Stand-in of REI's DraggableStackVisitor for the stand-in game: where on a screen a dragged stack may land, and what a drop does.
package me.shedaniel.rei.api.client.gui.drag;

import java.util.stream.Stream;
import me.shedaniel.math.Rectangle;
import net.minecraft.client.gui.screens.Screen;

public interface DraggableStackVisitor<T extends Screen> {
    <R extends Screen> boolean isHandingScreen(R screen);

    Stream<BoundsProvider> getDraggableAcceptingBounds(DraggingContext<T> context, DraggableStack stack);

    DraggedAcceptorResult acceptDraggedStack(DraggingContext<T> context, DraggableStack stack);

    interface BoundsProvider {
        Rectangle bounds();

        static BoundsProvider ofRectangle(Rectangle rectangle) {
            return () -> rectangle;
        }
    }
}
