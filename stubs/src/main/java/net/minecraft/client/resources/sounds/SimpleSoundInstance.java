// Stand-in of Minecraft's SimpleSoundInstance for the stand-in game.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(ResourceLocation getLocation, float pitch) implements SoundInstance {
    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        // Keeps just location and pitch; no volume.
        return new SimpleSoundInstance(sound.value().location(), pitch);
    }
}
