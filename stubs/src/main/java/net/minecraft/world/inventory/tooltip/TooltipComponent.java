// Stand-in of Minecraft's TooltipComponent for the stand-in game.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
