// Stand-in of Minecraft's LocalPlayer for the stand-in game: closing a menu also closes it on the server.
package net.minecraft.client.player;

import net.minecraft.world.level.Level;
import standin.game.Game;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(Level level) {
        super(level);
    }

    @Override
    public void closeContainer() {
        super.closeContainer();
        Game.current().sendCloseContainer();
    }
}
