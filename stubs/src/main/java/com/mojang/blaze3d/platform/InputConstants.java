// Stand-in of Blaze3D's InputConstants for the stand-in game: GLFW key codes by name.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_M = 77;
    public static final int KEY_E = 69;
    public static final int KEY_Q = 81;
    public static final int KEY_F = 70;
    public static final int KEY_1 = 49;
    public static final int UNKNOWN = -1;

    private InputConstants() {}

    public enum Type { KEYSYM, SCANCODE, MOUSE }
}
