// Stand-in of Blaze3D's RenderSystem for the stand-in game: the drawing is 2D, so depth state is not kept.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    public static void disableDepthTest() {}

    public static void enableDepthTest() {}
}
