// Stand-in of Minecraft's ResultContainer for the stand-in game: the one-slot crafting output.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class ResultContainer extends SimpleContainer {
    public ResultContainer() {
        super(1);
    }
}
