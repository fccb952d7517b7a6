// Stand-in of Minecraft's chat component for the stand-in game.
package net.minecraft.network.chat;

public interface Component {
    /** The text as shown, with translation keys looked up in the loaded language. */
    String getString();

    MutableComponent copy();

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
