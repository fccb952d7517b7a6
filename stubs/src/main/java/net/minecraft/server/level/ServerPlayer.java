// Stand-in of Minecraft's ServerPlayer for the stand-in game: the server's player, whose chat lines are kept.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    /** What the server sent this player's chat, oldest first. */
    public final List<Component> chat = new ArrayList<>();

    public ServerPlayer(Level level) {
        super(level);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        chat.add(message);
    }
}
