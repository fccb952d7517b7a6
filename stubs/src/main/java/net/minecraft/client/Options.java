// Stand-in of Minecraft's Options for the stand-in game: the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;

public class Options {
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.KEY_E, "key.categories.inventory");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", InputConstants.KEY_Q, "key.categories.gameplay");
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", InputConstants.KEY_F, "key.categories.gameplay");
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    /** Every key mapping, the mods' ones included. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();

    public Options() {
        for (int i = 0; i < 9; i++) keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), InputConstants.KEY_1 + i, "key.categories.inventory");
        // The real Options has many more mappings, such as movement, attack and chat, and keeps
        // them in an array rather than a list.
        keyMappings.addAll(List.of(keyInventory, keyDrop, keySwapOffhand, keyPickItem));
        keyMappings.addAll(List.of(keyHotbarSlots));
    }

    public void register(KeyMapping mapping) {
        keyMappings.add(mapping);
    }
}
