// Stand-in of REI's DraggableStack for the stand-in game: the entry being dragged from REI's list.
package me.shedaniel.rei.api.client.gui.drag;

import me.shedaniel.rei.api.common.entry.EntryStack;

public interface DraggableStack {
    EntryStack<?> getStack();
}
