// Stand-in of Architectury's KeyMappingRegistry for the stand-in game.
package dev.architectury.registry.client.keymappings;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyMappingRegistry {
    private KeyMappingRegistry() {}

    public static void register(KeyMapping mapping) {
        Minecraft.getInstance().options.register(mapping);
    }
}
