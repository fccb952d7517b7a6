// Stand-in of Architectury's ClientGuiEvent for the stand-in game.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import dev.architectury.hooks.client.screen.ScreenAccess;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public interface ClientGuiEvent {
    Event<ScreenInitPost> INIT_POST = new Event<>(listeners -> (screen, access) -> listeners.forEach(l -> l.init(screen, access)));
    Event<ContainerScreenRenderBackground> RENDER_CONTAINER_BACKGROUND = new Event<>(listeners -> (screen, graphics, mouseX, mouseY, delta) ->
            listeners.forEach(l -> l.render(screen, graphics, mouseX, mouseY, delta)));

    interface ScreenInitPost {
        void init(Screen screen, ScreenAccess access);
    }

    interface ContainerScreenRenderBackground {
        void render(AbstractContainerScreen<?> screen, GuiGraphics graphics, int mouseX, int mouseY, float delta);
    }
}
