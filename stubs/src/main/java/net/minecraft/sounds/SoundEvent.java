// Stand-in of Minecraft's SoundEvent for the stand-in game.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation location) {
}
