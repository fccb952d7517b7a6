// Stand-in of Minecraft's KeyMapping for the stand-in game.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * matches ignores scanCode, so scancode-bound keys never match, unlike Minecraft, which compares
 * scancodes.
 */
public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private final String category;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public boolean matches(int keyCode, int scanCode) {
        return type == InputConstants.Type.KEYSYM && keyCode != InputConstants.UNKNOWN && keyCode == this.keyCode;
    }

    public boolean matchesMouse(int button) {
        return type == InputConstants.Type.MOUSE && button == keyCode;
    }
}
