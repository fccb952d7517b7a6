// Stand-in of Minecraft's CommandBuildContext for the stand-in game.
package net.minecraft.commands;

public interface CommandBuildContext {
}
