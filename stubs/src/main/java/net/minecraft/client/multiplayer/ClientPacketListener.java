// Stand-in of Minecraft's client connection for the stand-in game.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;

public class ClientPacketListener {
    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }
}
