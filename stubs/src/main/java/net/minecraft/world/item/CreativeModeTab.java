// Stand-in of Minecraft's creative tab for the stand-in game: a title, an icon and the items shown.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final List<Supplier<ItemStack>> contents = new ArrayList<>();

    public CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator) {
        this.displayName = displayName;
        this.iconGenerator = iconGenerator;
    }

    /** Adds an entry, built when the tab's items are shown. */
    public void accept(Supplier<ItemStack> entry) {
        contents.add(entry);
    }

    public List<ItemStack> getDisplayItems() {
        List<ItemStack> items = new ArrayList<>();
        for (Supplier<ItemStack> entry : contents) items.add(entry.get());
        return items;
    }
}
