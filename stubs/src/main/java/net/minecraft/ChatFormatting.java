// Stand-in of Minecraft's text formatting codes for the stand-in game.
package net.minecraft;

public enum ChatFormatting {
    BLACK(0x000000), DARK_GRAY(0x555555), GRAY(0xAAAAAA), WHITE(0xFFFFFF), RED(0xFF5555), GREEN(0x55FF55),
    YELLOW(0xFFFF55), GOLD(0xFFAA00), AQUA(0x55FFFF);

    private final int color;

    ChatFormatting(int color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
