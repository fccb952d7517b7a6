// Stand-in of Minecraft's furnace menu base for the stand-in game.
package net.minecraft.world.inventory;

public abstract class AbstractFurnaceMenu extends AbstractContainerMenu {
    protected AbstractFurnaceMenu(MenuType<?> menuType, int containerId) {
        super(menuType, containerId);
    }
}
