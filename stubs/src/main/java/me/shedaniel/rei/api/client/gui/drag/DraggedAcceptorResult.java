// Stand-in of REI's DraggedAcceptorResult for the stand-in game: whether a visitor took the dropped stack.
package me.shedaniel.rei.api.client.gui.drag;

public enum DraggedAcceptorResult {
    PASS,
    CONSUMED
}
