// Stand-in of Minecraft's PlayerSkin for the stand-in game: only the arm model kinds.
package net.minecraft.client.resources;

public final class PlayerSkin {
    private PlayerSkin() {
    }

    public enum Model {
        SLIM,
        WIDE
    }
}
