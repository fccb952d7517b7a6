// Stand-in of Minecraft's Holder for the stand-in game.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    record Reference<T>(T value) implements Holder<T> {
    }
}
