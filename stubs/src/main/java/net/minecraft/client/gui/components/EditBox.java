// Stand-in of Minecraft's EditBox for the stand-in game.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private boolean focused;

    public EditBox(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /** Typing goes to the box while it is shown and focused. */
    public boolean canConsumeInput() {
        return visible && focused;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
    }
}
