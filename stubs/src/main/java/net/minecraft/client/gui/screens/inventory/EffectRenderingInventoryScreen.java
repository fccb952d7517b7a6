// Stand-in of Minecraft's EffectRenderingInventoryScreen for the stand-in game: effect icons right of the image.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class EffectRenderingInventoryScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    protected EffectRenderingInventoryScreen(T menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderEffects(graphics, mouseX, mouseY);
    }

    /** Effects show when there is room right of the image. */
    public boolean canSeeEffects() {
        int x = leftPos + this.imageWidth + 2;
        return width - x >= 32;
    }

    private void renderEffects(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!canSeeEffects() || !minecraft.player.hasActiveEffects()) return;
        int x = leftPos + this.imageWidth + 2;
        graphics.fill(x, topPos, x + 32, topPos + 32, 0xFF7F3FBF);
    }
}
