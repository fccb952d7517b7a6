// Stand-in of Sophisticated Storage's storage menu for the stand-in game: a barrel of 27 slots.
package net.p3pp3rf1y.sophisticatedstorage.common.gui;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase;

public class StorageContainerMenu extends StorageContainerMenuBase {
    public StorageContainerMenu(int containerId, Player player) {
        super(null, containerId, player, new SimpleContainer(27));
    }
}
