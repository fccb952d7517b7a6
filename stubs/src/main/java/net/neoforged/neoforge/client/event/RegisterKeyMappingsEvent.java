// Stand-in of NeoForge's key mapping registration event for the stand-in loader.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Options;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping mapping) {
        options.register(mapping);
    }
}
