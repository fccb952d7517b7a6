// Stand-in of FTB Library's sidebar button (group) for the stand-in game: a button at the top left of every container screen.
package dev.ftb.mods.ftblibrary.sidebar;

import dev.architectury.event.events.client.ClientGuiEvent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;

public class SidebarGroupGuiButton extends AbstractWidget {
    /** Where the button was last drawn, in screen coordinates. */
    public static Rect2i lastDrawnArea = new Rect2i(0, 0, 0, 0);
    /** The clicks the button got, for the console. */
    public static int clicks;

    public SidebarGroupGuiButton() {
        super(2, 2, 20, 20, Component.literal("FTB"));
    }

    /** FTB Library, when loaded, adds the button to each container screen as it opens. */
    public static void install() {
        ClientGuiEvent.INIT_POST.register((screen, access) -> {
            if (screen instanceof AbstractContainerScreen<?>) access.addRenderableWidget(new SidebarGroupGuiButton());
        });
    }

    /** The button goes back to its corner each frame, is drawn there and remembers where. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        setPosition(2, 2);
        super.render(graphics, mouseX, mouseY, partialTick);
        lastDrawnArea = new Rect2i(getX(), getY(), getWidth(), getHeight());
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isMouseOver(mouseX, mouseY) ? 0xFF4F8FDF : 0xFF2F5F9F);
        graphics.drawString(Minecraft.getInstance().font, getMessage(), getX() + 2, getY() + 6, 0xFFFFFFFF, false);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        clicks++;
    }
}
