// Stand-in of Minecraft's ItemLike for the stand-in game.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
