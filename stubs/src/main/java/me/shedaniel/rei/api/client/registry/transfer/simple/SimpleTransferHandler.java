// Stand-in of REI's SimpleTransferHandler for the stand-in game: a transfer from named inventory slots into named input slots.
package me.shedaniel.rei.api.client.registry.transfer.simple;

import java.util.ArrayList;
import java.util.List;
import me.shedaniel.rei.api.client.registry.transfer.TransferHandler;
import me.shedaniel.rei.api.common.entry.EntryStack;
import me.shedaniel.rei.api.common.transfer.info.stack.SlotAccessor;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import standin.hosts.RecipeTransfer;

public interface SimpleTransferHandler extends TransferHandler {
    Iterable<SlotAccessor> getInputSlots(Context context);

    Iterable<SlotAccessor> getInventorySlots(Context context);

    /** The display's input at grid place i goes into input slot i, taken from the inventory slots. */
    @Override
    default String handle(Context context) {
        List<Item> inputs = new ArrayList<>();
        for (EntryStack<?> entry : context.getDisplay().getInputEntries()) {
            ItemStack stack = (ItemStack) entry.getValue();
            inputs.add(stack.isEmpty() ? null : stack.getItem());
        }
        List<Slot> grid = new ArrayList<>(), sources = new ArrayList<>();
        getInputSlots(context).forEach(accessor -> grid.add(accessor.getSlot()));
        getInventorySlots(context).forEach(accessor -> sources.add(accessor.getSlot()));
        return RecipeTransfer.fill(inputs, grid, sources);
    }
}
