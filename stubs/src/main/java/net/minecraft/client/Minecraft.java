// Stand-in of Minecraft's client for the stand-in game: the player, the open screen and input.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.sounds.SoundManager;

/**
 * setScreen with null only clears the open screen here, whereas Minecraft opens the title screen
 * when no world is loaded, or the death screen when the player is dead.
 */
public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    public LocalPlayer player;
    public Screen screen;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ClientPacketListener connection = new ClientPacketListener();
    private final Set<Integer> keysDown = new HashSet<>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : connection;
    }

    /** The old screen is removed, the new one (if any) sized and initialised. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }

    /** A key press (action 1) or release (0); a press goes to the open screen. */
    public void onKey(int key, int scanCode, int action, int modifiers) {
        if (action == 0) {
            keysDown.remove(key);
            return;
        }
        keysDown.add(key);
        if (screen != null) screen.keyPressed(key, scanCode, modifiers);
    }

    /** Draws the open screen as the current frame. */
    public GuiGraphics renderFrame() {
        GuiGraphics graphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (screen != null) {
            int x = (int) (mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
            int y = (int) (mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
            screen.render(graphics, x, y, 0.0F);
        }
        return graphics;
    }
}
