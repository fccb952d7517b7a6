// Stand-in of Minecraft's MouseHandler for the stand-in game: raw events first, then the screen.
package net.minecraft.client;

import dev.architectury.event.events.client.ClientRawInputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }

    private double guiX() { return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth(); }
    private double guiY() { return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight(); }

    /** Moves the cursor to a GUI position; a held button drags on the screen. */
    public void onMove(double guiX, double guiY) {
        double fromX = guiX(), fromY = guiY();
        xpos = guiX * minecraft.getWindow().getScreenWidth() / minecraft.getWindow().getGuiScaledWidth();
        ypos = guiY * minecraft.getWindow().getScreenHeight() / minecraft.getWindow().getGuiScaledHeight();
        if (minecraft.screen != null) {
            minecraft.screen.mouseMoved(guiX, guiY);
            if (activeButton >= 0) minecraft.screen.mouseDragged(guiX, guiY, activeButton, guiX - fromX, guiY - fromY);
        }
    }

    private int activeButton = -1;

    /** A press (action 1) or release (action 0) of a GLFW mouse button. */
    public void onPress(int button, int action, int mods) {
        if (ClientRawInputEvent.MOUSE_CLICKED_PRE.invoker().mouseClicked(minecraft, button, action, mods).interruptsFurtherEvaluation()) return;
        if (minecraft.screen == null) return;
        if (action == 1) {
            activeButton = button;
            minecraft.screen.mouseClicked(guiX(), guiY(), button);
        } else {
            activeButton = -1;
            minecraft.screen.mouseReleased(guiX(), guiY(), button);
        }
    }

    /** The wheel goes to the open screen after NeoForge's screen event; the raw event fires only in the world, as on NeoForge. */
    public void onScroll(double amount) {
        if (minecraft.screen != null) {
            if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(minecraft.screen, guiX(), guiY(), amount)).isCanceled()) return;
            minecraft.screen.mouseScrolled(guiX(), guiY(), 0, amount);
        } else {
            ClientRawInputEvent.MOUSE_SCROLLED.invoker().mouseScrolled(minecraft, 0, amount);
        }
    }
}
