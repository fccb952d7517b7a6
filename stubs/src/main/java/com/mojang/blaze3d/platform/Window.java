// Stand-in of Blaze3D's Window for the stand-in game: a 1280x720 window at GUI scale 2.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width = 1280;
    private final int height = 720;
    private final int guiScale = 2;

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public int getGuiScaledWidth() { return width / guiScale; }
    public int getGuiScaledHeight() { return height / guiScale; }
    public double getGuiScale() { return guiScale; }
}
