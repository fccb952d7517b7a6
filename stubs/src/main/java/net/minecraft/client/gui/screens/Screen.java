// Stand-in of Minecraft's Screen for the stand-in game.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import dev.architectury.event.events.client.ClientGuiEvent;
import dev.architectury.hooks.client.screen.ScreenAccess;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements GuiEventListener, Renderable {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    protected final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** Sizes the screen, rebuilds its widgets, then tells the init listeners. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        children.clear();
        renderables.clear();
        init();
        // Only Architectury's post-init event fires here, with no pre-init event and no NeoForge
        // screen init events as in the real game.
        ClientGuiEvent.INIT_POST.invoker().init(this, new ScreenAccess() {
            @Override public Screen getScreen() { return Screen.this; }

            @Override
            public <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
                return Screen.this.addRenderableWidget(widget);
            }
        });
    }

    protected void init() {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : renderables) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xC0101010);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape always closes here; the real screen first asks shouldCloseOnEsc and also handles
        // Tab and arrow focus navigation.
        if (keyCode == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children) {
            if (child.mouseClicked(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    /** The screen was closed or replaced. */
    public void removed() {
    }

    public void tick() {
    }

    /**
     * Only left Shift counts here, and only left Control below; the real methods also accept the
     * right-hand keys.
     */
    public static boolean hasShiftDown() {
        return Minecraft.getInstance().isKeyDown(340);
    }

    public static boolean hasControlDown() {
        return Minecraft.getInstance().isKeyDown(341);
    }
}
