// Stand-in of Architectury's ScreenAccess for the stand-in game.
package dev.architectury.hooks.client.screen;

import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

public interface ScreenAccess {
    Screen getScreen();

    <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget);
}
