// Stand-in of Minecraft's HolderLookup for the stand-in game.
package net.minecraft.core;

public interface HolderLookup {
    /** What item stacks are read and written against: here the built-in registries. */
    interface Provider {
    }
}
